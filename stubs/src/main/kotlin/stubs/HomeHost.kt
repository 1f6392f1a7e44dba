/*
 * Stand-in for the Windows home host that the app pairs with, which is not part of this project.
 * It serves the signaling that Session speaks over TLS on localhost (a WebSocket at /v1/view that
 * takes only its own bearer key), answers each offer with real WebRTC through webrtc-java, and
 * answers the data-channel queries of Transfer: catalog, open, read, live_start and live_stop.
 * Its recordings are the video files of a folder, newest first; a recording belongs to a lens
 * when its file name starts with the lens id. Its lenses are named on the command line, and a live
 * lens sends generated frames, since cameras are devices.
 *
 *   HomeHostKt <folder> --lens id=Label [--offline-lens id=Label] [--port n] [--page n]
 *
 * At start it prints the access code and the trust store that holds its self-signed certificate.
 */
package stubs

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class HostLens(val id: String, val label: String, val live: Boolean)

class HomeHost(
    val folder: File,
    val lenses: List<HostLens>,
    val pageSize: Int = 20,
    private val certificate: HeldCertificate = newCertificate(),
) : Closeable {
    /** 32 random bytes, which base64url gives as the 43 characters that Access.parse wants. */
    val key: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    private val server = MockWebServer()
    private val viewers = CopyOnWriteArrayList<Viewer>()
    internal val sending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The ids of the lenses whose frames go out now. */
    val streaming: Set<String> get() = sending.toSet()
    internal val factory by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }

    val url get() = "https://localhost:${server.port}/"

    val code: String
        get() = "casa1." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            buildJsonObject { put("url", url); put("key", key) }.toString().toByteArray())

    fun start(port: Int = 0): HomeHost {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != "/v1/view" -> MockResponse().setResponseCode(404)
                request.getHeader("Authorization") != "Bearer $key" -> MockResponse().setResponseCode(401)
                else -> MockResponse().withWebSocketUpgrade(Viewer(this@HomeHost).also(viewers::add))
            }
        }
        server.start(port)
        return this
    }

    /** The recordings, newest first. */
    internal fun recordings(): List<File> = folder.listFiles { file -> file.extension.lowercase() in MIMES }
        .orEmpty().sortedWith(compareByDescending<File> { it.lastModified() }.thenBy { it.name })

    /** Ends every session with 1012, the close code by which Session tells that the host is gone. */
    override fun close() {
        viewers.forEach(Viewer::close)
        // Lets each close frame reach its viewer before the sockets go.
        viewers.forEach { runCatching { it.ended.get(2, TimeUnit.SECONDS) } }
        server.shutdown()
    }

    companion object {
        internal val MIMES = mapOf("mp4" to "video/mp4", "mkv" to "video/x-matroska")

        /** Writes a PKCS12 trust store that holds a host's certificate. */
        fun writeTrustStore(certificate: HeldCertificate, file: File, password: String) {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("casa-home-host", certificate.certificate)
            }
            file.outputStream().use { store.store(it, password.toCharArray()) }
        }

        fun newCertificate(): HeldCertificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .commonName("casa-home-host")
            .build()
    }
}

/** Starts the host on a folder and lenses, and prints its access code and trust store. */
fun main(args: Array<String>) {
    val lenses = ArrayList<HostLens>()
    var folder: File? = null
    var port = 0
    var page = 20
    val rest = args.iterator()
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "--lens", "--offline-lens" -> {
                val (id, label) = rest.next().split("=", limit = 2).let { parts -> parts[0] to parts.getOrElse(1) { parts[0] } }
                lenses += HostLens(id, label, arg == "--lens")
            }
            "--port" -> port = rest.next().toInt()
            "--page" -> page = rest.next().toInt()
            else -> folder = File(arg)
        }
    }
    val recordings = requireNotNull(folder?.takeIf(File::isDirectory)) {
        "HomeHostKt <folder> --lens id=Label [--offline-lens id=Label] [--port n] [--page n]"
    }
    val certificate = HomeHost.newCertificate()
    val host = HomeHost(recordings, lenses, page, certificate).start(port)
    val store = File.createTempFile("casa-host", ".p12")
    HomeHost.writeTrustStore(certificate, store, "casa-directo")
    println("Access code: ${host.code}")
    println("Trust store: ${store.absolutePath} (PKCS12, password casa-directo)")
    Runtime.getRuntime().addShutdownHook(Thread(host::close))
    Thread.currentThread().join()
}

/** One signaling WebSocket and the peer connection that it negotiates. */
internal class Viewer(private val host: HomeHost) : WebSocketListener(), PeerConnectionObserver {
    private val worker = Executors.newSingleThreadExecutor()
    private val gathered = CompletableFuture<Unit>()
    private var socket: WebSocket? = null
    private var peer: RTCPeerConnection? = null
    private var channel: HostChannel? = null
    /** Made after the factory, whose class loads webrtc-java's native library. */
    private val source = host.factory.let { CustomVideoSource() }
    private val closed = AtomicBoolean()
    internal val ended = CompletableFuture<Unit>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        webSocket.send(buildJsonObject { put("kind", "config"); put("version", 1); put("ice", buildJsonArray { }) }.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        worker.execute {
            try {
                val message = Json.parseToJsonElement(text).jsonObject
                val field = { name: String -> message[name]?.jsonPrimitive?.contentOrNull }
                when (field("kind")) {
                    "offer" -> answer(webSocket, field("sdp") ?: error("offer without sdp"))
                    "ice" -> checkNotNull(peer).addIceCandidate(RTCIceCandidate(
                        field("mid"), message["index"]?.jsonPrimitive?.intOrNull ?: 0, field("candidate")))
                    else -> error("unknown message")
                }
            } catch (failure: Exception) {
                webSocket.send(buildJsonObject { put("kind", "fatal"); put("text", "El anfitrión rechazó la sesión de vídeo.") }.toString())
                webSocket.close(1000, null)
                close()
            }
        }
    }

    private fun answer(webSocket: WebSocket, sdp: String) {
        check(peer == null)
        val connection = host.factory.createPeerConnection(RTCConfiguration(), this)
        peer = connection
        await<Unit> { connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), setter(it)) }
        // The offer's receive-only video transceiver takes this track, so live frames need no new offer.
        connection.addTrack(host.factory.createVideoTrack("lens", source), listOf("casa"))
        val answer = await<RTCSessionDescription> { future ->
            connection.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) { future.complete(description) }
                override fun onFailure(error: String) { future.completeExceptionally(IllegalStateException(error)) }
            })
        }
        await<Unit> { connection.setLocalDescription(answer, setter(it)) }
        // The answer carries its candidates, since Session takes none apart from it.
        gathered.get(10, TimeUnit.SECONDS)
        webSocket.send(buildJsonObject { put("kind", "answer"); put("sdp", connection.localDescription.sdp) }.toString())
    }

    private fun <T> await(start: (CompletableFuture<T>) -> Unit): T = CompletableFuture<T>().also(start).get(10, TimeUnit.SECONDS)

    private fun setter(future: CompletableFuture<Unit>) = object : SetSessionDescriptionObserver {
        override fun onSuccess() { future.complete(Unit) }
        override fun onFailure(error: String) { future.completeExceptionally(IllegalStateException(error)) }
    }

    override fun onIceCandidate(candidate: RTCIceCandidate) = Unit

    override fun onIceGatheringChange(state: RTCIceGatheringState) {
        if (state == RTCIceGatheringState.COMPLETE) gathered.complete(Unit)
    }

    override fun onDataChannel(dataChannel: RTCDataChannel) {
        channel = HostChannel(host, dataChannel, source)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        close()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        ended.complete(Unit)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        close()
        ended.complete(Unit)
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        socket?.close(1012, "Anfitrión detenido")
        worker.execute {
            // The viewer hears the close code before its data channel goes.
            if (socket != null) runCatching { ended.get(2, TimeUnit.SECONDS) }
            channel?.close()
            peer?.close()
            peer = null
        }
        worker.shutdown()
    }
}
