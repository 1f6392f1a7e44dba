/*
 * Cleans up a disposable effect's player: when Compose disposes the effect, the listener is
 * detached first and the player is then released.
 */
package pe.evmedex.imou.piloto

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the listener and releases the player when the effect is disposed. */
class ReleasePlayerOnDispose(
    private val player: ExoPlayer,
    private val listener: RecordingPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removed while the player is still usable, since a released player cannot be used again.
        player.removeListener(listener)
        player.release()
    }
}
