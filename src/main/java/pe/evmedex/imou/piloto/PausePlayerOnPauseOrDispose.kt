/*
 * Supplies the cleanup half of a resume/pause effect, which the lifecycle Compose runtime invokes
 * when the lifecycle pauses or the effect leaves composition.
 */
package pe.evmedex.imou.piloto

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.media3.exoplayer.ExoPlayer

/** Pauses the player when the lifecycle pauses or the effect leaves composition. */
class PausePlayerOnPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val player: ExoPlayer
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Only pauses, leaving the player alive so a later resume can continue playback.
        player.pause()
    }
}
