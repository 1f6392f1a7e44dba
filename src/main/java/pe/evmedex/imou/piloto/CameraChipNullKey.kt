/*
 * Item-key function that ignores its argument and always returns null.
 */
package pe.evmedex.imou.piloto

object CameraChipNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
