/*
 * Maps a lazy-list index to a FilterChip for the lens at that index and marks it selected when it
 * equals the filter held in the observed model state.
 */
package pe.evmedex.imou.piloto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Renders one lens as a filter [FilterChip], selected when it is the active filter. */
class FilterChipItem(
    private val items: List<Lens>,
    private val model: PilotModel,
    private val state: State<PilotUi>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lens = items[index]
        // Reading state.value here means the selection follows each new model value, and it
        // compares whole Lens objects with == instead of ids. The click handler, however, is keyed
        // on the fixed model field, not on state.value.
        FilterChip(
            selected = state.value.filter == lens,
            onClick = remember(model, lens) { SelectFilterChip(model, lens) },
            label = FilterChipLabel(lens),
        )
    }
}

/** Reloads the catalogue filtered to the tapped lens. */
class SelectFilterChip(private val model: PilotModel, private val lens: Lens) : () -> Unit {
    override fun invoke() = model.loadCatalogue(lens)
}

/** Shows the lens's label on its filter chip. */
fun FilterChipLabel(lens: Lens): @Composable () -> Unit = { Text(lens.label) }
