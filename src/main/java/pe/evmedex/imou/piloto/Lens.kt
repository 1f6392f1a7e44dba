/*
 * Plain value holding an id, a label and a live flag.
 */
package pe.evmedex.imou.piloto

data class Lens(val id: String, val label: String, val live: Boolean)
