/*
 * Maps a lazy-list index to a full-width clickable Card for the lens at that index, building its
 * content with LensCardContent and sending clicks to SelectLensCard with the shared PilotModel.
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

/** Renders one lens of the lazy list as a full-width clickable [Card]. */
class LensCardItem(
    private val items: List<Lens>,
    private val model: PilotModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is past items, so the list must take its item
        // count from this same list.
        val lens = items[index]
        // The click handler is remembered per model and lens pair, so recompositions reuse it
        // until either one changes.
        Card(
            onClick = remember(model, lens) { SelectLensCard(model, lens) },
            modifier = Modifier.fillMaxWidth(),
            content = LensCardContent(lens),
        )
    }
}

/** Opens the live view of the tapped lens. */
class SelectLensCard(private val model: PilotModel, private val lens: Lens) : () -> Unit {
    override fun invoke() = model.openLive(lens)
}

/** Shows the lens's label inside the card. */
fun LensCardContent(lens: Lens): @Composable ColumnScope.() -> Unit = { Text(lens.label, Modifier.padding(12.dp)) }
