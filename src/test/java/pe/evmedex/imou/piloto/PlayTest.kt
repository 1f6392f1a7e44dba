/*
 * Checks recording playback. Home.start treats its first name as the newest, so clip-nuevo comes
 * before clip-viejo in the list. Playing the older clip to its end moves on to the newer one. From
 * the newest clip only the previous step is enabled, and stepping back to the older clip plays in
 * the compatible view.
 */
package pe.evmedex.imou.piloto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @Test
    fun aRecordingPlaysToItsEndAndTheNextNewerOneFollows() {
        // The older clip has sound; the newer one has none.
        Home.start("clip-nuevo.mp4", "clip-viejo.mp4", withAudio = "clip-viejo.mp4").use { host ->
            val screen = Home.pair(host)
            screen.waitFor("clip-viejo")
            screen.click("clip-viejo")
            screen.waitFor("Primer fotograma en")
            // Its end steps to index - 1, the newer clip, as "Siguiente ›" does.
            screen.waitFor("clip-nuevo")
            // The older clip's name leaves the screen once the next clip takes over the player.
            assertFalse(screen.has("clip-viejo"))
            screen.waitFor("Primer fotograma en")
        }
    }

    @Test
    fun stepsAndTheCompatibleViewPlay() {
        Home.start("clip-nuevo.mp4", "clip-viejo.mp4").use { host ->
            val screen = Home.pair(host)
            screen.waitFor("clip-nuevo")
            screen.click("clip-nuevo")
            screen.waitFor("Volver a la lista")
            // clip-nuevo is the newest, so there is nothing after it and only Anterior can be
            // pressed.
            assertTrue(screen.enabled("‹ Anterior"))
            assertFalse(screen.enabled("Siguiente ›"))
            screen.click("‹ Anterior")
            screen.waitFor("clip-viejo")
            screen.click("Compatible")
            screen.waitFor("Primer fotograma en")
            screen.click("Volver a la lista")
            // Back on the list, both the list title and the newest clip show again.
            screen.waitFor("clip-nuevo").waitFor("Grabaciones")
        }
    }
}
