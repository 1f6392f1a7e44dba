/*
 * Stand-in for the org.webrtc video path of the Android SDK: VideoTrack over webrtc-java's track,
 * and a SurfaceViewRenderer that is a plain SurfaceView. The JVM has no EGL renderer, so the view
 * draws nothing; it takes the frames and reports the first one and each size change, as the real
 * renderer does.
 */
package org.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import dev.onvoid.webrtc.media.video.VideoTrackSink

class VideoFrame(val width: Int, val height: Int, val rotation: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoTrack internal constructor(private val native: dev.onvoid.webrtc.media.video.VideoTrack) : MediaStreamTrack() {
    private val sinks = HashMap<VideoSink, VideoTrackSink>()

    fun addSink(sink: VideoSink) {
        val adapter = VideoTrackSink { frame ->
            sink.onFrame(VideoFrame(frame.buffer.width, frame.buffer.height, frame.rotation))
        }
        synchronized(sinks) { sinks[sink] = adapter }
        native.addSink(adapter)
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { sinks.remove(sink) }?.let(native::removeSink)
    }
}

object RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private val main = Handler(Looper.getMainLooper())
    private var events: RendererCommon.RendererEvents? = null
    private var first = true
    private var size = Triple(0, 0, 0)

    fun init(context: EglBase.Context?, events: RendererCommon.RendererEvents?) {
        this.events = events
        first = true
    }

    fun setScalingType(type: RendererCommon.ScalingType) = Unit

    /** Ends the renderer: later frames report nothing. */
    fun release() {
        events = null
    }

    /** Called on webrtc-java's thread; the events reach the app on the main thread. */
    override fun onFrame(frame: VideoFrame) {
        val current = Triple(frame.width, frame.height, frame.rotation)
        val changed = current != size
        val firstFrame = first
        size = current
        first = false
        main.post {
            if (changed) events?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
            if (firstFrame) events?.onFirstFrameRendered()
        }
    }
}
