/*
 * The device's part under Robolectric, for the start and the tests: the AndroidKeyStore provider,
 * and decoders registered with Robolectric's MediaCodec shadows so that Media3 can play. They
 * decode nothing: video passes each sample through, and audio gives silence as 16-bit PCM.
 */
package pe.evmedex.imou.piloto

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import java.nio.ByteBuffer
import java.security.Security
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import stubs.AndroidKeyStore

object Device {
    private val video = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_VP9)
    /** Each audio type with the frames that one of its samples holds: AAC's 1024, Opus's usual 20 ms. */
    private val audio = mapOf(MediaFormat.MIMETYPE_AUDIO_AAC to 1024, MediaFormat.MIMETYPE_AUDIO_OPUS to 960)

    fun setUp() {
        // A device has one Application per process; Robolectric makes one a test, and lifecycle
        // keeps the first in a static factory that would hand it to every later PilotModel.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // A display gives frames in real time: with the Choreographer paused, frames run only as
        // Screen.idle moves the clock on by the real time passed, not as fast as they can be drawn.
        ShadowChoreographer.setPaused(true)
        // Compose's main dispatcher outlives each test's looper: a frame or a dispatch it asked for
        // before Robolectric cleared the looper is asked for again, or it would wait for it forever.
        val dispatcher = AndroidUiDispatcher.Main[CoroutineDispatcher] as AndroidUiDispatcher
        fun state(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
        val callback = state("dispatchCallback") as Choreographer.FrameCallback
        if (state("scheduledTrampolineDispatch") == true) Handler(Looper.getMainLooper()).post(callback as Runnable)
        if (state("scheduledFrameDispatch") == true) dispatcher.choreographer.postFrameCallback(callback)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        for (mime in video + audio.keys) {
            val format = if (mime in video) MediaFormat.createVideoFormat(mime, 1920, 1080)
                else MediaFormat.createAudioFormat(mime, 48000, 2)
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .apply { if (mime in video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.$mime")
                .setIsEncoder(false).setCapabilities(capabilities).build())
            // Media3 opens a codec by its name, and the shadow looks its config up by that name.
            val codec = audio[mime]?.let(::Silence) ?: ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
            ShadowMediaCodec.addDecoder("device.$mime", ShadowMediaCodec.CodecConfig(1 shl 21, 1 shl 21, codec))
        }
    }

    /** An audio decoder whose output is frames of 16-bit silence for each sample, in the sample's channels. */
    private class Silence(private val frames: Int) : ShadowMediaCodec.CodecConfig.Codec {
        @Volatile private var channels = 2

        // Media3 reads the output as 16-bit PCM in the input's channels when the codec names no
        // encoding, and Robolectric's asynchronous start reports the input's format as the output's.
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (input.hasRemaining()) output.put(ByteArray(frames * channels * 2))
        }
    }
}

/**
 * The device's codecs, registered in robolectric.properties: Robolectric's codec hands out one
 * input buffer when it starts in asynchronous mode (Media3's), so one sample is in flight at a
 * time; a device's hands out all of them.
 */
@Implements(MediaCodec::class)
class DeviceMediaCodec : ShadowMediaCodec() {
    @Implementation
    override fun native_start() {
        super.native_start()
        fun field(name: String) = ShadowMediaCodec::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        if (field("isAsync") != true) return
        val available = ShadowMediaCodec::class.java.getDeclaredMethod("makeInputBufferAvailable", Int::class.java).apply { isAccessible = true }
        val waiting = field("inputBuffersPendingDequeue") as BlockingQueue<*>
        while (true) available.invoke(this, waiting.poll() ?: break)
    }
}

/**
 * The device's speaker, registered in robolectric.properties: it plays what is written at the
 * track's sample rate in real time, so the head position (which Media3 plays video against) moves
 * as time passes; Robolectric's track counts all that is written as played at once.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0L
    private var sampled = 0L

    @Implementation
    override fun play() {
        super.play()
        sampled = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun flush() {
        super.flush()
        played = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        val written = super.getPlaybackHeadPosition().toLong()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - sampled) * track.sampleRate / 1000
        sampled = now
        played = minOf(played, written)
        return played.toInt()
    }
}

/**
 * The device's compositor, registered in robolectric.properties: a SurfaceView has a surface once
 * it is attached, as its holder tells each callback and whoever asks later (a player set on the
 * view afterwards); Robolectric's holder never has one.
 */
@Implements(SurfaceView::class)
class DeviceSurfaceView : ShadowSurfaceView() {
    private val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        var given: Surface? = null
        override fun getSurface() = given
        override fun getSurfaceFrame() = Rect(0, 0, 320, 180)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        holder.given = Surface(SurfaceTexture(0))
        holder.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 180) }
    }
}
