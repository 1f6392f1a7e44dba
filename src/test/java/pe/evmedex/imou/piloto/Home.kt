/*
 * The home-host stand-in for the tests: one certificate for the whole run, trusted through
 * javax.net.ssl.trustStore before the app's first TLS call, and a host per test on a folder of
 * small H.264 MP4 recordings, the first named the newest.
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

    fun start(vararg names: String, page: Int = 20): HomeHost {
        val folder = Files.createTempDirectory("casa-recordings").toFile().apply { deleteOnExit() }
        names.forEachIndexed { index, name -> add(folder, name, System.currentTimeMillis() - index * 60_000L) }
        return HomeHost(folder, lenses, page, certificate).start()
    }

    fun add(folder: File, name: String, time: Long = System.currentTimeMillis()) =
        File(folder, name).apply { writeBytes(mp4()); setLastModified(time) }

    /** Launches the app and pairs it with host through the code form. */
    fun pair(host: HomeHost): Screen = Screen.launch().connect(host.code)

    /** Ten 16x16 baseline H.264 frames at 30 fps; the device's decoder passes samples through. */
    private fun mp4(frames: Int = 10): ByteArray {
        val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x0A, 0xDA.toByte(), 0x79)
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x38, 0x80.toByte())
        val sample = byteArrayOf(0, 0, 0, 5, 0x65, 0x88.toByte(), 0x84.toByte(), 0x00, 0x21)
        val matrix = box("") { intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach(::writeInt) }
        val avcc = box("avcC") {
            write(byteArrayOf(1, 0x42, 0xC0.toByte(), 0x0A, 0xFF.toByte(), 0xE1.toByte()))
            writeShort(sps.size); write(sps); writeByte(1); writeShort(pps.size); write(pps)
        }
        val stbl = box("stbl") {
            write(box("stsd") {
                writeInt(0); writeInt(1)
                write(box("avc1") {
                    write(ByteArray(6)); writeShort(1); write(ByteArray(16)); writeShort(16); writeShort(16)
                    writeInt(0x480000); writeInt(0x480000); writeInt(0); writeShort(1); write(ByteArray(32))
                    writeShort(0x18); writeShort(-1); write(avcc)
                })
            })
            write(box("stts") { writeInt(0); writeInt(1); writeInt(frames); writeInt(1) })
            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(frames); writeInt(1) })
            write(box("stsz") { writeInt(0); writeInt(0); writeInt(frames); repeat(frames) { writeInt(sample.size) } })
            write(box("stco") { writeInt(0); writeInt(1); writeInt(MDAT_AT) })
        }
        val trak = box("trak") {
            write(box("tkhd") {
                writeInt(3); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(frames * 1000 / 30)
                write(ByteArray(16)); write(matrix.copyOfRange(8, 44)); writeInt(16 shl 16); writeInt(16 shl 16)
            })
            write(box("mdia") {
                write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(30); writeInt(frames); writeShort(0x55C4); writeShort(0) })
                write(box("hdlr") { writeInt(0); writeInt(0); writeBytes("vide"); write(ByteArray(13)) })
                write(box("minf") {
                    write(box("vmhd") { writeInt(1); write(ByteArray(8)) })
                    write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                    write(stbl)
                })
            })
        }
        val moov = box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(frames * 1000 / 30)
                writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); write(matrix.copyOfRange(8, 44)); write(ByteArray(24)); writeInt(2)
            })
            write(trak)
        }
        val ftyp = box("ftyp") { writeBytes("isom"); writeInt(512); writeBytes("isomiso2avc1mp41") }
        val head = ftyp + moov
        check(head.size + 8 <= MDAT_AT)
        return head + box("free") { write(ByteArray(MDAT_AT - head.size - 16)) } +
            box("mdat") { repeat(frames) { write(sample) } }
    }

    private const val MDAT_AT = 1024

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val content = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        if (type.isEmpty()) return ByteArray(8) + content
        return ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply { writeInt(content.size + 8); writeBytes(type); write(content) }
        }.toByteArray()
    }
}
