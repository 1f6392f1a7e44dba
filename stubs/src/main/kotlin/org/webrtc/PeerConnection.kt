/*
 * Stand-in for org.webrtc.PeerConnection of the Android SDK and the small types around it: the
 * members that the app calls, over webrtc-java's RTCPeerConnection. A receive-only transceiver
 * gets a silent local track of its kind, since webrtc-java adds transceivers by track.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.video.CustomVideoSource

class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val observer: Observer,
) {
    internal lateinit var native: RTCPeerConnection

    class IceServer internal constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        /**
         * Neither setting reaches webrtc-java, because the factory copies only the ICE servers,
         * whereas Android applies both.
         */
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver)
    }

    /**
     * onIceCandidatesRemoved, onAddStream and onRemoveStream are never called from here, while
     * Android calls the first when candidates are dropped.
     */
    internal val adapter = object : PeerConnectionObserver {
        override fun onSignalingChange(state: dev.onvoid.webrtc.RTCSignalingState) =
            observer.onSignalingChange(SignalingState.valueOf(state.name))
        override fun onIceConnectionChange(state: dev.onvoid.webrtc.RTCIceConnectionState) =
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))
        override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)
        override fun onIceGatheringChange(state: dev.onvoid.webrtc.RTCIceGatheringState) =
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))
        override fun onIceCandidate(candidate: RTCIceCandidate) =
            observer.onIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
        override fun onDataChannel(channel: dev.onvoid.webrtc.RTCDataChannel) = observer.onDataChannel(DataChannel(channel))
        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
        override fun onTrack(transceiver: RTCRtpTransceiver) = observer.onTrack(RtpTransceiver(transceiver))
    }

    /**
     * Every direction gets a new local track, and a track of any kind other than video gets audio.
     * Android adds a transceiver with no track at all.
     */
    fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val track = if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
            factory.native.createVideoTrack("video", CustomVideoSource())
        } else {
            factory.native.createAudioTrack("audio", factory.native.createAudioSource(AudioOptions()))
        }
        val native = RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.valueOf(init.direction.name) }
        return RtpTransceiver(this.native.addTransceiver(track, native))
    }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? {
        val native = dev.onvoid.webrtc.RTCDataChannelInit().apply { ordered = init.ordered }
        return this.native.createDataChannel(label, native)?.let(::DataChannel)
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        native.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) = observer.onCreateSuccess(
                SessionDescription(SessionDescription.Type.valueOf(description.sdpType.name), description.sdp))
            override fun onFailure(error: String) = observer.onCreateFailure(error)
        })
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) =
        native.setLocalDescription(description.toNative(), setter(observer))

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) =
        native.setRemoteDescription(description.toNative(), setter(observer))

    private fun SessionDescription.toNative() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)

    private fun setter(observer: SdpObserver) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = observer.onSetSuccess()
        override fun onFailure(error: String) = observer.onSetFailure(error)
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        native.getStats { report ->
            callback.onStatsDelivered(RTCStatsReport(report.stats.mapValues { (id, stats) ->
                RTCStats(id, stats.type.name.lowercase().replace('_', '-'), stats.attributes)
            }))
        }
    }

    /**
     * Only closes the connection, whereas Android's dispose also frees it and its local streams.
     */
    fun dispose() = native.close()
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PR_ANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

/** webrtc-java takes its options elsewhere; the app passes an empty set. */
class MediaConstraints

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

class MediaStream

class RtpTransceiver internal constructor(private val native: RTCRtpTransceiver) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    class RtpTransceiverInit(val direction: RtpTransceiverDirection)

    /**
     * Builds a new wrapper on each read, where Android's transceiver keeps one receiver.
     */
    val receiver: RtpReceiver get() = RtpReceiver(native.receiver)
}

class RtpReceiver internal constructor(private val native: dev.onvoid.webrtc.RTCRtpReceiver) {
    /**
     * An audio track comes back as a bare MediaStreamTrack, where Android gives an AudioTrack.
     */
    fun track(): MediaStreamTrack? = when (val track = native.track) {
        is dev.onvoid.webrtc.media.video.VideoTrack -> VideoTrack(track)
        null -> null
        else -> MediaStreamTrack()
    }
}

open class MediaStreamTrack internal constructor() {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}
