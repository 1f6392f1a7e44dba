/*
 * Serves a recording to Media3 as a network data source by fetching the asset through Transfer in
 * blocks and handing them out piecemeal. open fixes the byte window from the DataSpec, and read
 * refills an internal block once it is used up and then copies from it. close clears that state.
 * position, remaining and offset must advance together on every read.
 */
package pe.evmedex.imou.piloto

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import kotlin.math.min

class RecordingSource(
  private val asset: Asset,
  private val transfer: Transfer
) : BaseDataSource(true) {
  private var uri: Uri? = null
  private var position = 0L
  private var remaining = 0L
  private var block = ByteArray(0)
  private var offset = 0
  private var initial = true

  override fun open(spec: DataSpec): Long {
    transferInitializing(spec)
    if (spec.position > asset.length) throw IOException("La posición está fuera de la grabación.")
    position = spec.position
    val available = asset.length - position
    // An unset length means read to the asset's end: position 400 in a 1000-byte asset gives 600.
    remaining = if (spec.length != C.LENGTH_UNSET.toLong()) min(available, spec.length) else available
    uri = spec.uri
    initial = true
    block = ByteArray(0)
    offset = 0
    transferStarted(spec)
    return remaining
  }

  override fun read(output: ByteArray, start: Int, count: Int): Int {
    if (count == 0) return 0
    if (remaining == 0L) return C.RESULT_END_OF_INPUT
    if (offset == block.size) {
      // The first block after open is smaller so playback can start sooner.
      val size = min((if (initial) FIRST_BLOCK else MAX_BLOCK).toLong(), remaining)
      block = transfer.read(asset, position, size.toInt())
      offset = 0
      initial = false
    }
    // This can return fewer bytes than asked when the block has less left, which the DataSource
    // contract allows.
    val size = min(count, block.size - offset)
    block.copyInto(output, start, offset, offset + size)
    offset += size
    position += size
    remaining -= size
    bytesTransferred(size)
    return size
  }

  override fun getUri(): Uri? = uri

  override fun close() {
    if (uri != null) {
      uri = null
      block = ByteArray(0)
      transferEnded()
    }
  }
}
