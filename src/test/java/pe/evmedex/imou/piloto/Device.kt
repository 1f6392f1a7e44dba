/*
 * The device's part under Robolectric, for the start and the tests: the AndroidKeyStore provider,
 * and decoders registered with Robolectric's MediaCodec shadows so that Media3 can play.
 */
package pe.evmedex.imou.piloto

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.lifecycle.ViewModelProvider
import java.security.Security
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.AndroidKeyStore

object Device {
    private val video = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_VP9)
    private val audio = listOf(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_OPUS)

    fun setUp() {
        // A device has one Application per process; Robolectric makes one a test, and lifecycle
        // keeps the first in a static factory that would hand it to every later PilotModel.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        for (mime in video + audio) {
            val format = if (mime in video) MediaFormat.createVideoFormat(mime, 1920, 1080)
                else MediaFormat.createAudioFormat(mime, 48000, 2)
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .apply { if (mime in video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.$mime")
                .setIsEncoder(false).setCapabilities(capabilities).build())
            // Passes each sample through: the shadow codec decodes nothing, which is all the
            // player needs to advance, render and end.
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
                output.put(input)
            })
        }
    }
}
