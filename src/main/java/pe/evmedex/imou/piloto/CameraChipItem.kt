/*
 * Maps a lazy-list index to a FilterChip for the lens at that index, marks it selected against the
 * fixed camera, and remembers a SelectCameraChip click handler per model and lens.
 */
package pe.evmedex.imou.piloto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one camera as a [FilterChip], selected when it is the current camera. */
class CameraChipItem(
    private val items: List<Lens>,
    private val camera: Lens,
    private val model: PilotModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lens = items[index]
        // Selection compares ids, not objects, so a different Lens instance with the camera's id
        // still shows as selected.
        FilterChip(
            selected = lens.id == camera.id,
            onClick = remember(model, lens) { SelectCameraChip(model, lens) },
            label = CameraChipLabel(lens),
        )
    }
}

/** Opens the live view of the tapped camera. */
class SelectCameraChip(private val model: PilotModel, private val lens: Lens) : () -> Unit {
    override fun invoke() = model.openLive(lens)
}

/** Shows the camera's label on its chip. */
fun CameraChipLabel(lens: Lens): @Composable () -> Unit = { Text(lens.label) }
