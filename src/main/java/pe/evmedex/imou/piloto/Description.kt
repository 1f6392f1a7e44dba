/*
 * Turns SdpObserver callbacks into futures: create callbacks complete created, and set callbacks
 * complete applied. Each failure becomes a fixed IOException. A null future makes its callbacks
 * no-ops, so one instance can wait on a create call or a set call.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import java.util.concurrent.CompletableFuture
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class Description(
    val created: CompletableFuture<SessionDescription>? = null,
    val applied: CompletableFuture<Unit>? = null,
) : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {
        created?.complete(description)
    }

    override fun onSetSuccess() {
        applied?.complete(Unit)
    }

    override fun onCreateFailure(error: String) {
        created?.completeExceptionally(IOException("No se pudo generar la conexión WebRTC."))
    }

    override fun onSetFailure(error: String) {
        applied?.completeExceptionally(IOException("La red no aceptó la conexión WebRTC."))
    }
}
