/*
 * Bundles a chosen clip with its asset, transfer and compatibility flag.
 */
package pe.evmedex.imou.piloto

data class Playback(
  val clip: Clip,
  val asset: Asset,
  val pipe: Transfer,
  val compatible: Boolean
)
