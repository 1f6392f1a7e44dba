/*
 * Stand-in for org.webrtc.DataChannel of the Android SDK: the members that the app calls, over
 * webrtc-java's RTCDataChannel.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

class DataChannel internal constructor(private val native: RTCDataChannel) {
    class Init {
        var ordered = true
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    fun registerObserver(observer: Observer) {
        native.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
            override fun onStateChange() = observer.onStateChange()
            override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
        })
    }

    fun unregisterObserver() = native.unregisterObserver()

    fun state(): State = State.valueOf(native.state.name)

    /** False when webrtc-java refuses the message, as Android's send does. */
    fun send(buffer: Buffer): Boolean = try {
        native.send(RTCDataChannelBuffer(buffer.data, buffer.binary))
        true
    } catch (_: Exception) {
        false
    }

    fun dispose() {
        native.close()
        // Closes the channel before freeing it, while Android's dispose only releases the native
        // object.
        native.dispose()
    }
}
