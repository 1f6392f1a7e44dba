/*
 * Turns a per-item key function into a key lookup by index into items.
 */
package pe.evmedex.imou.piloto

class CameraChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
