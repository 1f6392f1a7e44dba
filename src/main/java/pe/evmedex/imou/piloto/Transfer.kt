/*
 * Runs one request at a time over a WebRTC data channel. Each command gets a fresh id, is sent as
 * JSON text, and waits on a future that the channel observer completes when a reply with that id
 * arrives: a text reply completes a query, and binary chunks prefixed with the id fill a
 * preallocated buffer for a read. The serial lock orders commands, while stateLock guards the
 * pending request, the id counter and the error shared with the observer thread. A timeout, failed
 * send, closing channel or rejected message sets the error once, fails any waiting future and
 * calls the failure callback, and every later command then throws.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject
import org.webrtc.DataChannel

/** Block sizes that RecordingSource reads: a smaller first block, then full ones. */
internal const val FIRST_BLOCK = 196608
internal const val MAX_BLOCK = 1048576

class Transfer(private val channel: DataChannel, private val failed: (IOException) -> Unit) {
    /**
     * Holds the one request in flight; data is allocated only when a byte count is given, and
     * received counts the bytes copied into it so far.
     */
    private class Pending(val id: Int, size: Int?) {
        var received = 0
        val data = size?.let(::ByteArray)
        val completion = CompletableFuture<Response>()
    }

    private data class Response(val json: JSONObject? = null, val bytes: ByteArray? = null)

    private val stateLock = Any()
    private val serial = ReentrantLock()
    private val opened = CompletableFuture<Unit>()
    private var pending: Pending? = null
    private var nextId = 0
    /**
     * Once set, the error is never cleared, so every later command rethrows it.
     */
    private var error: IOException? = null

    init {
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() = when (channel.state()) {
                DataChannel.State.OPEN -> { opened.complete(Unit); Unit }
                DataChannel.State.CLOSING,
                DataChannel.State.CLOSED -> invalidate(IOException("Se cerró la conexión de vídeo."))
                else -> Unit
            }
            override fun onMessage(buffer: DataChannel.Buffer) = receive(buffer)
        })
        // Covers a channel that is already open at construction, when no OPEN state change may
        // follow.
        if (channel.state() == DataChannel.State.OPEN) opened.complete(Unit)
    }

    /**
     * Waits up to 26 seconds for the channel to open, and rethrows the invalidation cause if the
     * channel closed first.
     */
    fun connected() = await(opened, 26, "La red no encontró una ruta para el vídeo.")

    fun query(body: JSONObject, timeout: Long = 20): JSONObject =
        command(body, null, timeout).json ?: throw IOException("Respuesta de Windows incompleta.")

    /**
     * The reply must arrive as binary chunks that add up to exactly size bytes.
     */
    fun read(asset: Asset, offset: Long, size: Int): ByteArray =
        command(
            packet("op" to "read", "asset" to asset.key, "offset" to offset, "length" to size),
            size,
            22
        ).bytes ?: throw IOException("Bloque de Windows incompleto.")

    private fun command(body: JSONObject, size: Int?, timeout: Long): Response {
        try {
            // An interrupt restores the thread's flag and surfaces as InterruptedIOException.
            serial.lockInterruptibly()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Operación interrumpida.")
        }
        try {
            // A caller interrupted while waiting leaves its request pending, and its late reply
            // would carry a stale id that invalidates the channel, so it is awaited first.
            drainPrevious()
            val current = synchronized(stateLock) {
                error?.let { throw it }
                // Ids wrap from Int.MAX_VALUE to 1, so 0 is never reused, and a reply without an
                // id reads as 0 through optInt and never matches.
                nextId = if (nextId == Int.MAX_VALUE) 1 else nextId + 1
                // The request is published before sending so that a fast reply finds it.
                Pending(nextId, size).also { pending = it }
            }
            body.put("id", current.id)
            val packet = body.toString().toByteArray()
            if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(packet), false))) {
                val sent = IOException("No se pudo comunicar con Windows.")
                invalidate(sent)
                throw sent
            }
            try {
                return await(current.completion, timeout, "Windows tardó demasiado en responder.")
            } catch (e: IOException) {
                // Un tiempo agotado invalida el canal.
                if (e.cause is TimeoutException) invalidate(e)
                throw e
            }
        } finally {
            serial.unlock()
        }
    }

    private fun drainPrevious() {
        val current = synchronized(stateLock) { pending } ?: return
        try {
            await(current.completion, 22, "Se agotó la espera de la operación anterior.")
        } catch (e: InterruptedIOException) {
            throw e
        } catch (e: IOException) {
            // Solo un tiempo agotado invalida el canal; otros fallos se ignoran aquí.
            if (e.cause is TimeoutException) {
                invalidate(e)
                throw e
            }
        }
    }

    private fun receive(buffer: DataChannel.Buffer) {
        val failure = synchronized(stateLock) {
            // Messages that arrive after an error, or with no request pending, are dropped.
            if (error != null) return
            val current = pending ?: return
            if (buffer.binary) receiveBytes(current, buffer.data)
            else receiveReply(current, buffer.data)
        }
        // A rejected message invalidates the channel outside the lock, so the failure callback
        // never runs while stateLock is held.
        if (!failure) invalidate(IOException("Windows envió datos de vídeo inválidos."))
    }

    private fun receiveBytes(current: Pending, data: ByteBuffer): Boolean {
        val destination = current.data ?: return false
        // A chunk is a 4-byte big-endian id followed by payload; for example, a 5-byte chunk adds
        // one byte, and a chunk of 4 bytes or fewer is rejected.
        if (data.remaining() <= 4 || data.int != current.id) return false
        val copied = data.remaining()
        // Rechaza fragmentos que excedan el tamaño pedido.
        if (copied > destination.size - current.received) return false
        data.get(destination, current.received, copied)
        current.received += copied
        // For example, a 10-byte read completes after chunks of 4 and 6 bytes.
        if (current.received == destination.size) {
            complete(current, Response(bytes = destination))
        }
        return true
    }

    private fun receiveReply(current: Pending, data: ByteBuffer): Boolean {
        // Replies larger than 64 KiB are rejected before they are parsed.
        if (data.remaining() > 64 * 1024) return false
        val raw = ByteArray(data.remaining())
        data.get(raw)
        val json = runCatching { JSONObject(String(raw)) }.getOrNull() ?: return false
        if (json.optInt("id") != current.id) return false
        val failure = json.optString("error")
        // An error field fails only this request and leaves the channel usable.
        if (failure.isNotBlank()) {
            pending = null
            current.completion.completeExceptionally(IOException(failure))
        } else {
            // A read expects bytes, so a successful text reply to it is rejected.
            if (current.data != null) return false
            complete(current, Response(json = json))
        }
        return true
    }

    private fun complete(current: Pending, response: Response) {
        pending = null
        current.completion.complete(response)
    }

    /**
     * Only the first cause is kept and reported, and later calls return without notifying.
     */
    fun invalidate(cause: IOException) {
        synchronized(stateLock) {
            if (error != null) return
            error = cause
            opened.completeExceptionally(cause)
            pending?.completion?.completeExceptionally(cause)
            pending = null
        }
        // La notificación se hace fuera del bloqueo.
        failed(cause)
    }

    /**
     * After the observer is removed, close events no longer reach invalidate, so a waiting command
     * ends only by its own timeout.
     */
    fun dispose() {
        channel.unregisterObserver()
        channel.dispose()
    }
}

/**
 * Pairs with null values are left out of the JSON.
 */
fun packet(vararg values: Pair<String, Any?>) = JSONObject().also { body ->
    values.forEach { (name, value) -> if (value != null) body.put(name, value) }
}

fun <T> await(future: CompletableFuture<T>, seconds: Long, message: String): T = try {
    future.get(seconds, TimeUnit.SECONDS)
} catch (e: InterruptedException) {
    Thread.currentThread().interrupt()
    throw InterruptedIOException("Operación interrumpida.")
} catch (e: TimeoutException) {
    throw IOException(message, e)
} catch (e: ExecutionException) {
    // IOException causes, such as those from invalidate, are rethrown unchanged, and other
    // failures are wrapped with the message.
    throw (e.cause as? IOException) ?: IOException(message, e.cause)
}
