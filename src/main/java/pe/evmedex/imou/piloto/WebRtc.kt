/*
 * Builds one process-wide PeerConnectionFactory on first use, with video decoders that share a
 * single EGL context.
 */
package pe.evmedex.imou.piloto

import android.content.Context

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

object WebRtc {
    private var instance: PeerConnectionFactory? = null
    val egl: EglBase by lazy { EglBase.create() }

    /**
     * Being synchronized keeps initialization to one run; the application context is used so that
     * no activity is held.
     */
    @Synchronized
    fun factory(context: Context): PeerConnectionFactory {
        instance?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        return PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
            .also { instance = it }
    }
}
