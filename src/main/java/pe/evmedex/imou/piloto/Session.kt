/*
 * Opens a WebRTC viewing session to a Windows host, using a WebSocket for signaling. open()
 * connects with a bearer token and blocks until the handshake future settles. Incoming messages
 * run one at a time on a single-thread executor. A "config" message builds the peer connection and
 * data channel, sends the offer and flushes any early ICE candidates. An "answer" message then
 * applies the remote description. fail and close share the closed and failed flags, so only the
 * first problem is reported, and close queues the disposal of resources on that same executor.
 */
package pe.evmedex.imou.piloto

import android.content.Context
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class Session(
    private val context: Context,
    private val access: Access,
    private val video: (VideoTrack) -> Unit,
    private val disconnected: (String) -> Unit,
) : Closeable {
    /**
     * One-shot flags: closed is set by close, and failed by the first call to fail.
     */
    private val closed = AtomicBoolean()
    private val failed = AtomicBoolean()
    /**
     * Signaling handlers, stats queries and final disposal all run on this one thread, so they
     * never overlap.
     */
    private val commands = Executors.newSingleThreadExecutor()
    /**
     * offer completes this with the channel, or fail and close complete it exceptionally, which
     * releases the wait in open.
     */
    private val handshake = CompletableFuture<Transfer>()
    private val iceLock = Any()
    /**
     * Holds candidates gathered before the offer is sent; it is guarded by iceLock together with
     * offered.
     */
    private val waiting = ArrayList<IceCandidate>()
    private val started = SystemClock.elapsedRealtime()
    /**
     * Time from construction to a connected transfer; it is set only when open succeeds.
     */
    var connectMillis: Long = 0
        private set

    private var offered = false
    @Volatile private var peer: PeerConnection? = null
    @Volatile private var transfer: Transfer? = null
    @Volatile private var websocket: WebSocket? = null

    fun open(): Transfer {
        // Keeps the endpoint's scheme, host and port and replaces only the path.
        val url = access.endpoint.newBuilder().encodedPath("/v1/view").build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${access.token}")
            .build()
        websocket = client.newWebSocket(request, listener)
        // The calling thread waits here until offer delivers the channel, or until fail or close
        // end the handshake with their error.
        val open = await(handshake, 30, "El piloto de Windows no respondió.")
        open.connected()
        connectMillis = SystemClock.elapsedRealtime() - started
        return open
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Oversized text is rejected on the socket thread before any parsing, and this ends
            // the session.
            if (text.length > 65_536) {
                fail(IOException("La respuesta de señalización es demasiado grande."))
                return
            }
            // Each message is queued through post, so messages are handled in arrival order and
            // after close they are dropped.
            post {
                try {
                    val message = JSONObject(text)
                    when (message.getString("kind")) {
                        "config" -> offer(webSocket, message)
                        "answer" -> answer(message)
                        "fatal" -> throw IOException(message.optString("text", "Windows cerró la conexión."))
                        else -> throw IOException("Respuesta de señalización inválida.")
                    }
                } catch (error: Exception) {
                    // Errors that are not IOExceptions, such as JSON errors or failed check and
                    // require calls, reach fail as one generic message.
                    fail(error as? IOException ?: IOException("No se pudo negociar con Windows."))
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
            // A 401 on the upgrade response means the token in the Authorization header was
            // refused.
            val unauthorized = response?.code == 401
            fail(IOException(if (unauthorized) "El código de acceso ya no es válido." else "No se pudo contactar con el punto de encuentro del piloto."))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            fail(
                IOException(
                    if (code == 1012 || code == 1013) "El piloto de Windows no está disponible."
                    else "Se cerró la comunicación con Windows."
                )
            )
            // Answers the peer's close with a normal closure.
            webSocket.close(1000, null)
        }
    }

    private fun offer(socket: WebSocket, message: JSONObject) {
        // A second config on the same session fails this check and ends the session.
        check(peer == null)
        check(message.getInt("version") == 1)

        val rawServers = message.getJSONArray("ice")
        // At most 4 ICE servers are accepted, each with 1 to 4 URLs that start with stun:, turn:
        // or turns:. Any other input throws and ends the session.
        require(rawServers.length() <= 4)
        val servers = buildList {
            for (index in 0 until rawServers.length()) {
                val source = rawServers.getJSONObject(index)
                val rawUrls = source.getJSONArray("urls")
                val urls = buildList {
                    for (urlIndex in 0 until rawUrls.length()) add(rawUrls.getString(urlIndex))
                }
                require(urls.isNotEmpty() && urls.size <= 4)
                require(urls.all { url -> listOf("stun:", "turn:", "turns:").any(url::startsWith) })
                add(
                    PeerConnection.IceServer.builder(urls)
                        .setUsername(source.optString("username"))
                        .setPassword(source.optString("credential"))
                        .createIceServer()
                )
            }
        }
        val configuration = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

        val connection = WebRtc.factory(context).createPeerConnection(configuration, observer(socket))
            ?: throw IOException("No se pudo crear la conexión de vídeo.")
        // The peer is stored before negotiation starts, so answer and close can reach it even if a
        // later step times out.
        peer = connection
        // Both transceivers share one receive-only init, so this side sends no media.
        val receive = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receive)
        connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receive)

        val created = connection.createDataChannel(
            "casa-piloto-v1",
            DataChannel.Init().apply { ordered = true },
        )!!
        // Errors raised inside the channel are reported through fail.
        val channel = Transfer(created, ::fail)
        transfer = channel

        val offerPromise = CompletableFuture<SessionDescription>()
        connection.createOffer(Description(created = offerPromise), MediaConstraints())
        // createOffer and setLocalDescription report through callbacks that complete these
        // futures, and each wait is bounded.
        val offer = await(offerPromise, 6, "No se pudo preparar la conexión de Android.")
        val localPromise = CompletableFuture<Unit>()
        connection.setLocalDescription(Description(applied = localPromise), offer)
        await(localPromise, 6, "No se pudo preparar la conexión de Android.")

        // Holding iceLock here keeps onIceCandidate from sending before the offer or adding to
        // waiting after the flush. For example, a candidate gathered during setLocalDescription is
        // buffered and goes out right after the offer.
        synchronized(iceLock) {
            val encoded = packet("kind" to "offer", "sdp" to offer.description).toString()
            // send returns false if the socket is closing or its queue is full, and check then
            // aborts the negotiation.
            check(socket.send(encoded))
            offered = true
            waiting.forEach { candidate -> sendCandidate(socket, candidate) }
            waiting.clear()
        }
        // The channel reaches open only after the offer and the buffered candidates have been
        // queued for sending.
        handshake.complete(channel)
    }

    private fun answer(message: JSONObject) {
        val connection = peer ?: throw IOException("No hay una sesión de vídeo activa.")
        val completed = CompletableFuture<Unit>()
        connection.setRemoteDescription(
            Description(applied = completed),
            SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")),
        )
        // Failing to apply the answer within this wait passes to fail through onMessage.
        await(completed, 8, "No se pudo aplicar la respuesta de Windows.")
    }

    private fun observer(socket: WebSocket) = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // Only FAILED ends the session; other ICE states are ignored.
            if (state == PeerConnection.IceConnectionState.FAILED) {
                fail(IOException("La red rechazó la ruta de vídeo."))
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidate(candidate: IceCandidate) {
            synchronized(iceLock) {
                // Before the offer, at most 64 candidates are kept and any later ones are dropped.
                if (offered) sendCandidate(socket, candidate)
                else if (waiting.size < 64) waiting.add(candidate)
            }
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        // Only video tracks are passed to the callback; the audio track is ignored.
        override fun onTrack(transceiver: RtpTransceiver) {
            (transceiver.receiver.track() as? VideoTrack)?.let(video)
        }
    }

    private fun sendCandidate(socket: WebSocket, candidate: IceCandidate) {
        val encoded = packet(
            "kind" to "ice",
            "candidate" to candidate.sdp,
            "mid" to (candidate.sdpMid ?: ""),
            "index" to candidate.sdpMLineIndex,
        ).toString()
        socket.send(encoded)
    }

    // La ruta se obtiene de las estadísticas de WebRTC.
    fun route(result: (String?) -> Unit) {
        // The query runs on the command thread. result is never called if the session is closed or
        // no peer exists yet.
        post {
            peer?.getStats { report -> result(routeOf(report)) }
        }
    }

    internal fun fail(error: IOException) {
        // Returns early if a failure was already reported or the session is closed, so
        // disconnected fires at most once and never after close.
        if (!failed.compareAndSet(false, true) || closed.get()) return
        handshake.completeExceptionally(error)
        transfer?.invalidate(error)
        disconnected(error.message ?: "Se perdió la conexión con Windows.")
    }

    private fun post(action: () -> Unit) {
        // A task submitted after shutdown throws RejectedExecutionException, which is ignored just
        // like the closed check.
        if (!closed.get()) {
            try {
                // closed is checked again on the worker, because close may run between queueing
                // and execution.
                commands.execute { if (!closed.get()) action() }
            } catch (_: RejectedExecutionException) {
            }
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        val error = IOException("Sesión finalizada.")
        // Wakes an open call that is still waiting, giving it this error.
        handshake.completeExceptionally(error)
        transfer?.invalidate(error)
        websocket?.close(1000, "Sesión finalizada")
        // Disposal runs after any handler already on the thread, so it never frees the peer while
        // offer or answer is using it. Queued tasks see closed and skip, and shutdown still lets
        // this final task run.
        commands.execute {
            transfer?.invalidate(error)
            transfer?.dispose()
            peer?.dispose()
        }
        commands.shutdown()
    }

    companion object {
        /**
         * One client is shared by all sessions. Redirects are not followed, and the 15-second ping
         * lets OkHttp detect a dead socket and report it through onFailure.
         */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
    }
}

/**
 * Prefers the candidate pair named by a transport's selectedCandidatePairId, and otherwise the
 * first succeeded, nominated pair. It returns null if neither exists or either candidate type is
 * missing.
 */
fun routeOf(report: RTCStatsReport): String? {
    val stats = report.statsMap
    val selectedId = stats.values
        .firstOrNull { it.type == "transport" && it.members["selectedCandidatePairId"] is String }
        ?.members
        ?.get("selectedCandidatePairId") as? String
    val selectedPair = selectedId?.let(stats::get) ?: stats.values.firstOrNull {
        it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
    } ?: return null
    val local = selectedPair.members["localCandidateId"]
        ?.let { id -> stats[id as? String] }
        ?.members
        ?.get("candidateType") ?: return null
    val remote = selectedPair.members["remoteCandidateId"]
        ?.let { id -> stats[id as? String] }
        ?.members
        ?.get("candidateType") ?: return null
    // If either side uses a relay candidate, the route counts as TURN. For example, local "host"
    // with remote "relay" gives "Retransmisor TURN".
    return if (local == "relay" || remote == "relay") "Retransmisor TURN" else "WebRTC directo"
}
