/*
 * The home-host stand-in for the tests: one certificate for the whole run, trusted through
 * javax.net.ssl.trustStore before the app's first TLS call, and a host per test on a folder of
 * small H.264 MP4 recordings, with or without AAC audio.
 */
package pe.evmedex.imou.piloto

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import stubs.HomeHost
import stubs.HostLens

object Home {
    private val certificate = HomeHost.newCertificate()
    val lenses = listOf(HostLens("entrada", "Entrada", true), HostLens("patio", "Patio", true), HostLens("garaje", "Garaje", false))

    init {
        val store = File.createTempFile("casa-test", ".p12").apply { deleteOnExit() }
        HomeHost.writeTrustStore(certificate, store, "casa-test")
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "casa-test")
    }

    /** A host on a folder of names, the first the newest; withAudio names the one with an AAC track. */
    fun start(vararg names: String, page: Int = 20, withAudio: String? = null): HomeHost {
        val folder = Files.createTempDirectory("casa-recordings").toFile().apply { deleteOnExit() }
        names.forEachIndexed { index, name -> add(folder, name, System.currentTimeMillis() - index * 60_000L, name == withAudio) }
        return HomeHost(folder, lenses, page, certificate).start()
    }

    fun add(folder: File, name: String, time: Long = System.currentTimeMillis(), audio: Boolean = false) =
        File(folder, name).apply { writeBytes(mp4(audio)); setLastModified(time) }

    /** Launches the app and pairs it with host through the code form. */
    fun pair(host: HomeHost): Screen = Screen.launch().connect(host.code)

    /**
     * Ten 16x16 baseline H.264 frames at 30 fps, samples of 1 KB as a real encoder's are, and with
     * audio sixteen 48 kHz stereo AAC LC frames of 600 bytes; the device's decoders read no sample.
     */
    private fun mp4(audio: Boolean, frames: Int = 10, aacFrames: Int = 16): ByteArray {
        val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x0A, 0xDA.toByte(), 0x79)
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())
        val sample = byteArrayOf(0, 0, 3, 0xED.toByte(), 0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x21) + ByteArray(1000)
        val aac = ByteArray(600) { 0x21 }
        val avcc = box("avcC") {
            write(byteArrayOf(1, 0x42, 0xC0.toByte(), 0x0A, 0xFF.toByte(), 0xE1.toByte()))
            writeShort(sps.size); write(sps); writeByte(1); writeShort(pps.size); write(pps)
        }
        val avc1 = box("avc1") {
            write(ByteArray(6)); writeShort(1); write(ByteArray(16)); writeShort(16); writeShort(16)
            writeInt(0x480000); writeInt(0x480000); writeInt(0); writeShort(1); write(ByteArray(32))
            writeShort(0x18); writeShort(-1); write(avcc)
        }
        // An MPEG-4 ES descriptor whose decoder-specific info is AAC LC, 48 kHz, two channels.
        val mp4a = box("mp4a") {
            write(ByteArray(6)); writeShort(1); write(ByteArray(8)); writeShort(2); writeShort(16); writeInt(0); writeInt(48000 shl 16)
            write(box("esds") {
                writeInt(0); write(byteArrayOf(3, 25, 0, 2, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x11, 0x90.toByte(), 6, 1, 2))
            })
        }
        val video = trak(1, "vide", avc1, 30, frames, 1, sample.size, MDAT_AT, frames * 1000 / 30)
        val sound = trak(2, "soun", mp4a, 48000, aacFrames, 1024, aac.size, MDAT_AT + frames * sample.size, aacFrames * 1024 * 1000 / 48000)
        val moov = box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(frames * 1000 / 30)
                writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); write(MATRIX); write(ByteArray(24)); writeInt(3)
            })
            write(video); if (audio) write(sound)
        }
        val ftyp = box("ftyp") { writeBytes("isom"); writeInt(512); writeBytes("isomiso2avc1mp41") }
        val head = ftyp + moov
        check(head.size + 8 <= MDAT_AT)
        return head + box("free") { write(ByteArray(MDAT_AT - head.size - 16)) } +
            box("mdat") { repeat(frames) { write(sample) }; if (audio) repeat(aacFrames) { write(aac) } }
    }

    /** A track of count samples of size bytes, delta units of timescale each, in one chunk at offset. */
    private fun trak(id: Int, handler: String, entry: ByteArray, timescale: Int, count: Int, delta: Int, size: Int, offset: Int, millis: Int) = box("trak") {
        val visual = handler == "vide"
        write(box("tkhd") {
            writeInt(3); writeInt(0); writeInt(0); writeInt(id); writeInt(0); writeInt(millis)
            write(ByteArray(8)); writeInt(0); writeShort(if (visual) 0 else 0x100); writeShort(0); write(MATRIX)
            writeInt(if (visual) 16 shl 16 else 0); writeInt(if (visual) 16 shl 16 else 0)
        })
        write(box("mdia") {
            write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(timescale); writeInt(count * delta); writeShort(0x55C4); writeShort(0) })
            write(box("hdlr") { writeInt(0); writeInt(0); writeBytes(handler); write(ByteArray(13)) })
            write(box("minf") {
                write(if (visual) box("vmhd") { writeInt(1); write(ByteArray(8)) } else box("smhd") { writeInt(0); writeInt(0) })
                write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                write(box("stbl") {
                    write(box("stsd") { writeInt(0); writeInt(1); write(entry) })
                    write(box("stts") { writeInt(0); writeInt(1); writeInt(count); writeInt(delta) })
                    write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(count); writeInt(1) })
                    write(box("stsz") { writeInt(0); writeInt(size); writeInt(count) })
                    write(box("stco") { writeInt(0); writeInt(1); writeInt(offset) })
                })
            })
        })
    }

    private val MATRIX = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        .flatMap { listOf(it ushr 24, it ushr 16, it ushr 8, it).map(Int::toByte) }.toByteArray()

    private const val MDAT_AT = 2048

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val content = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        return ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply { writeInt(content.size + 8); writeBytes(type); write(content) }
        }.toByteArray()
    }
}
