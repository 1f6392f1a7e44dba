/*
 * Immutable snapshot of what the pilot screen shows: connection flags, the clip catalog with lens
 * filter and paging cursor, the current playback or live lens with its WebRTC track, and any
 * error.
 */
package pe.evmedex.imou.piloto

import org.webrtc.VideoTrack

data class PilotUi(
  val paired: Boolean = false,
  val connected: Boolean = false,
  val connecting: Boolean = false,
  val loading: Boolean = false,
  val catalogLoading: Boolean = false,
  val route: String = "Comprobando ruta",
  val connectMillis: Long = 0L,
  val firstFrame: Long? = null,
  val clips: List<Clip> = emptyList(),
  val lenses: List<Lens> = emptyList(),
  val filter: Lens? = null,
  val cursor: String? = null,
  val selected: Clip? = null,
  val playback: Playback? = null,
  val live: Lens? = null,
  val track: VideoTrack? = null,
  val error: String? = null
)
