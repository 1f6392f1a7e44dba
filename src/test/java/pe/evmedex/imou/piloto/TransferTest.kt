/*
 * Checks the recording transfer path end to end under Robolectric. A host from Home serves a
 * 300,000-byte file, and a Session opened with the host's code yields a transfer whose queries and
 * reads are compared with that file. A RecordingSource over the same asset must give identical
 * bytes. The refusals come first, since each must leave the channel usable, and the timeout case
 * comes last, since after it every command fails.
 */
package pe.evmedex.imou.piloto

import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransferTest {
    @Test
    fun readsAreFramedAndRefusalsLeaveTheChannelUp() {
        Home.start().use { host ->
            val bytes = Random(7).nextBytes(300_000)
            File(host.folder, "grande.mkv").writeBytes(bytes)
            val problems = mutableListOf<String>()
            val session = Session(RuntimeEnvironment.getApplication(), Access.parse(host.code), {}, { problems += it })
            val transfer = session.open()
            assertEquals("Operación desconocida.", assertThrows(IOException::class.java) { transfer.query(packet("op" to "nada")) }.message)
            val asset = Asset.parse(transfer.query(packet("op" to "open", "clip" to "grande.mkv", "quality" to "original")))
            assertEquals(Asset(asset.key, 300_000, "video/x-matroska"), asset)
            // copyOfRange's end is exclusive, so offset 1000 with length 200,000 must match bytes
            // 1000 through 200,999.
            assertArrayEquals(bytes.copyOfRange(1000, 201_000), transfer.read(asset, 1000, 200_000))
            // 299,000 + 2000 = 301,000 runs past the 300,000-byte end, so the read is refused, yet
            // the source below still reads over this transfer.
            assertEquals("Lectura fuera de la grabación.", assertThrows(IOException::class.java) { transfer.read(asset, 299_000, 2000) }.message)
            // A recording source reads the same bytes in blocks, up to the end of its window.
            val source = RecordingSource(asset, transfer)
            source.open(androidx.media3.datasource.DataSpec.Builder().setUri("casa-p2p://x").setPosition(299_000).build())
            val tail = ByteArray(1000)
            // Only 1000 bytes remain after position 299,000, so the read returns 1000 although
            // 4096 were asked.
            assertEquals(1000, source.read(tail, 0, 4096))
            assertArrayEquals(bytes.copyOfRange(299_000, 300_000), tail)
            assertEquals(androidx.media3.common.C.RESULT_END_OF_INPUT, source.read(tail, 0, 10))
            // A timeout invalidates the channel: the session hears of it once, and later commands fail.
            val late = "Windows tardó demasiado en responder."
            assertEquals(late, assertThrows(IOException::class.java) { transfer.query(packet("op" to "catalog"), 0) }.message)
            assertEquals(late, assertThrows(IOException::class.java) { transfer.query(packet("op" to "live_stop")) }.message)
            assertEquals(listOf(late), problems)
            session.close()
        }
    }
}
