/*
 * Forwards Media3 player events to callbacks: the first rendered frame, reaching the ended state,
 * and playback errors turned into a user message.
 */
package pe.evmedex.imou.piloto

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class RecordingPlayerListener internal constructor(
    private val rendered: () -> Unit,
    private val ended: () -> Unit,
    private val onError: (String) -> Unit,
    private val playback: Playback,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        rendered()
    }

    /**
     * Buffering, ready and idle changes are ignored. Each change into STATE_ENDED calls ended.
     */
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            ended()
        }
    }

    /**
     * The exception details are dropped. The message depends only on playback.compatible, and it
     * suggests the compatible view only when that view is not already in use.
     */
    override fun onPlayerError(error: PlaybackException) {
        onError(
            if (playback.compatible) {
                "No se pudo reproducir la vista compatible."
            } else {
                "El reproductor no pudo abrir el original. Puedes probar la vista compatible."
            },
        )
    }
}
