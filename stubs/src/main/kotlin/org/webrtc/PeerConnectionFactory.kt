/*
 * Stand-in for the org.webrtc Android SDK, which these machines lack: the factory, EGL and decoder
 * members that the app calls, doing the work through webrtc-java (dev.onvoid.webrtc) on the JVM.
 * Audio goes through webrtc-java's headless module, so no sound device is needed.
 */
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {
    internal val native = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val servers = configuration.iceServers.map { server ->
            dev.onvoid.webrtc.RTCIceServer().apply {
                urls = server.urls
                username = server.username
                password = server.password
            }
        }
        val native = dev.onvoid.webrtc.RTCConfiguration().apply { iceServers = servers }
        val connection = PeerConnection(this, observer)
        connection.native = this.native.createPeerConnection(native, connection.adapter) ?: return null
        return connection
    }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /** webrtc-java loads its native library on first use, so there is nothing to set up. */
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}

/** Decoding happens inside webrtc-java, so the factory only stands for the choice. */
interface VideoDecoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

/** The JVM has no EGL; frames reach sinks as plain buffers, so the context carries nothing. */
class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}
