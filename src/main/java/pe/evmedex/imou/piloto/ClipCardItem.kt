/*
 * Maps a lazy-list index to a full-width clickable Card for the clip at that index, building its
 * content with ClipCardContent and sending clicks to SelectClipCard with the shared PilotModel.
 */
package pe.evmedex.imou.piloto

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Renders one clip of the lazy list as a full-width clickable [Card]. */
class ClipCardItem(
    private val items: List<Clip>,
    private val model: PilotModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is past items, so the list must take its item
        // count from this same list.
        val clip = items[index]
        // The click handler is remembered per model and clip pair, so recompositions reuse it
        // until either one changes.
        Card(
            onClick = remember(model, clip) { SelectClipCard(model, clip) },
            modifier = Modifier.fillMaxWidth(),
            content = ClipCardContent(clip),
        )
    }
}
