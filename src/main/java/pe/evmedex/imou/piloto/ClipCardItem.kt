/*
 * Maps a lazy-list index to a full-width clickable Card for the clip at that index, building its
 * content with ClipCardContent and sending clicks to SelectClipCard with the shared PilotModel.
 */
package pe.evmedex.imou.piloto

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders one clip of the lazy list as a full-width clickable [Card]. */
class ClipCardItem(
    private val items: List<Clip>,
    private val model: PilotModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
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

/** Plays the tapped clip. */
class SelectClipCard(private val model: PilotModel, private val clip: Clip) : () -> Unit {
    override fun invoke() = model.play(clip)
}

/** Shows the clip's label and its recording time inside the card. */
fun ClipCardContent(clip: Clip): @Composable ColumnScope.() -> Unit = {
    Text(clip.label, Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp))
    Text(localDate(clip.date), Modifier.padding(start = 12.dp, bottom = 10.dp, end = 12.dp))
}
