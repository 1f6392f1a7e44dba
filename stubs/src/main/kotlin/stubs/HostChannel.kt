/*
 * Part of the home-host stand-in (see HomeHost.kt): answers the queries that the app's Transfer
 * sends on the data channel, and pushes generated frames to the session's video track while a
 * lens is live. Each query is JSON text with op and id; the reply is JSON text with the same id,
 * or an error, and a read is answered by binary chunks of a 4-byte big-endian id and the bytes.
 */
package stubs

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class HostChannel(
    private val host: HomeHost,
    private val channel: RTCDataChannel,
    private val source: CustomVideoSource,
) {
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val assets = ConcurrentHashMap<String, File>()
    @Volatile private var live: HostLens? = null
        set(value) {
            field?.let { host.sending.remove(it.id) }
            value?.let { host.sending.add(it.id) }
            field = value
        }
    private var frame = 0

    init {
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                if (channel.state == RTCDataChannelState.CLOSED) live = null
            }
            override fun onMessage(buffer: RTCDataChannelBuffer) {
                val bytes = ByteArray(buffer.data.remaining()).also(buffer.data::get)
                val binary = buffer.binary
                worker.execute { receive(bytes, binary) }
            }
        })
        worker.scheduleAtFixedRate({ live?.let(::push) }, 0, 66, TimeUnit.MILLISECONDS)
    }

    private fun receive(bytes: ByteArray, binary: Boolean) {
        val request = runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }.getOrNull()
        val id = request?.get("id")?.jsonPrimitive?.intOrNull ?: 0
        val reply = try {
            if (binary || request == null) throw Refusal("Petición inválida.")
            handle(request, id)
        } catch (refusal: Refusal) {
            buildJsonObject { put("id", id); put("error", refusal.message) }
        } ?: return
        send(ByteBuffer.wrap(reply.toString().toByteArray()), false)
    }

    /** Returns the text reply, or null when the reply went out as binary chunks. */
    private fun handle(request: JsonObject, id: Int): JsonObject? {
        val text = { name: String -> request[name]?.jsonPrimitive?.contentOrNull }
        val ok = buildJsonObject { put("id", id) }
        return when (text("op")) {
            "catalog" -> catalog(id, text("lens"), text("before"))
            "open" -> open(id, text("clip"), text("quality"))
            "read" -> {
                read(id, text("asset"), request["offset"]?.jsonPrimitive?.longOrNull, request["length"]?.jsonPrimitive?.intOrNull)
                null
            }
            "live_start" -> {
                val lens = host.lenses.firstOrNull { it.id == text("lens") } ?: throw Refusal("Lente desconocida.")
                if (!lens.live) throw Refusal("Esa lente no tiene directo.")
                live = lens
                ok
            }
            "live_stop" -> { live = null; ok }
            else -> throw Refusal("Operación desconocida.")
        }
    }

    private fun catalog(id: Int, lens: String?, before: String?): JsonObject {
        if (lens != null && host.lenses.none { it.id == lens }) throw Refusal("Lente desconocida.")
        val all = host.recordings().filter { lens == null || it.name.startsWith(lens) }
        val start = if (before == null) 0 else all.indexOfFirst { it.name == before } + 1
        if (start == 0 && before != null) throw Refusal("Página desconocida.")
        val page = all.drop(start).take(host.pageSize)
        val more = start + page.size < all.size
        return buildJsonObject {
            put("id", id)
            putJsonArray("items") {
                page.forEach { file ->
                    addJsonObject {
                        put("id", file.name)
                        put("label", file.nameWithoutExtension)
                        put("recorded_at", OffsetDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault())
                            .truncatedTo(ChronoUnit.SECONDS).toString())
                    }
                }
            }
            putJsonArray("lenses") {
                host.lenses.forEach { addJsonObject { put("id", it.id); put("label", it.label); put("live", it.live) } }
            }
            put("next", if (more) page.last().name else null)
        }
    }

    /** Both qualities serve the recording's own file: this host has no transcoder. */
    private fun open(id: Int, clip: String?, quality: String?): JsonObject {
        if (quality != "original" && quality != "compatible") throw Refusal("Calidad desconocida.")
        val file = host.recordings().firstOrNull { it.name == clip } ?: throw Refusal("Grabación no encontrada.")
        val asset = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(SecureRandom()::nextBytes))
        assets[asset] = file
        return buildJsonObject {
            put("id", id)
            put("asset", asset)
            put("bytes", file.length())
            put("mime", HomeHost.MIMES.getValue(file.extension.lowercase()))
        }
    }

    private fun read(id: Int, asset: String?, offset: Long?, length: Int?) {
        val file = assets[asset] ?: throw Refusal("Grabación no abierta.")
        if (offset == null || length == null || offset < 0 || length <= 0 || offset + length > file.length()) {
            throw Refusal("Lectura fuera de la grabación.")
        }
        val bytes = ByteArray(length)
        RandomAccessFile(file, "r").use { it.seek(offset); it.readFully(bytes) }
        for (start in 0 until length step CHUNK) {
            val size = minOf(CHUNK, length - start)
            send(ByteBuffer.allocate(4 + size).putInt(id).put(bytes, start, size).flip(), true)
        }
    }

    private fun send(data: ByteBuffer, binary: Boolean) {
        runCatching { channel.send(RTCDataChannelBuffer(data, binary)) }
    }

    /** A moving gradient, tinted by the lens. */
    private fun push(lens: HostLens) {
        val buffer = NativeI420Buffer.allocate(WIDTH, HEIGHT)
        val tint = lens.id.hashCode()
        frame++
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
            buffer.dataY.put(y * buffer.strideY + x, ((x + y + frame * 4) and 0xFF).toByte())
        }
        for (y in 0 until HEIGHT / 2) for (x in 0 until WIDTH / 2) {
            buffer.dataU.put(y * buffer.strideU + x, tint.toByte())
            buffer.dataV.put(y * buffer.strideV + x, (tint shr 8).toByte())
        }
        val videoFrame = VideoFrame(buffer, System.nanoTime())
        source.pushFrame(videoFrame)
        videoFrame.release()
    }

    fun close() {
        live = null
        worker.shutdownNow()
        channel.unregisterObserver()
        channel.close()
        channel.dispose()
    }

    private class Refusal(override val message: String) : Exception(message)

    private companion object {
        const val CHUNK = 60 * 1024
        const val WIDTH = 320
        const val HEIGHT = 180
    }
}
