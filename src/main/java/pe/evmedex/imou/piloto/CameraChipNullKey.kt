/*
 * Item-key function that ignores its argument and always returns null.
 */
package pe.evmedex.imou.piloto

object CameraChipNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
