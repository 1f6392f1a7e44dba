/*
 * Drives the recording list against a host started with page = 2. All three names show only after
 * the later page loads. The Patio filter hides the other lens's recordings, and a refresh picks up
 * a file added after start. The second test expects an empty host to show its empty message, and
 * the live view to list only the lenses that Home marks as live.
 */
package pe.evmedex.imou.piloto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Test
    fun pagesFiltersAndRefreshesTheCatalogue() {
        Home.start("entrada-1.mp4", "patio-1.mp4", "entrada-2.mp4", page = 2).use { host ->
            val screen = Home.pair(host)
            // The last page loads on its own once the end of the list shows.
            screen.waitFor("entrada-1").waitFor("patio-1").waitFor("entrada-2")
            screen.click("Patio")
            screen.waitFor("patio-1")
            // Waits instead of asserting at once, because entrada-1 may still be on screen when
            // patio-1 first shows.
            screen.until { !screen.has("entrada-1") }
            Home.add(host.folder, "patio-2.mp4")
            screen.click("Actualizar")
            screen.waitFor("patio-2")
            // entrada-2 stays hidden because the Patio filter is still chosen.
            assertFalse(screen.has("entrada-2"))
            screen.click("Todas")
            screen.waitFor("entrada-1")
            // After Todas, only the first page is listed again, so the scroll is needed to bring
            // entrada-2 back.
            screen.scrollDown()
            screen.waitFor("entrada-2")
            assertTrue(screen.has("patio-2"))
        }
    }

    @Test
    fun liveOnlyListsTheLiveLenses() {
        Home.start().use { host ->
            val screen = Home.pair(host)
            screen.waitFor("No hay grabaciones para esta selección.")
            screen.click("En directo")
            screen.waitFor("Entrada").waitFor("Patio")
            assertFalse(screen.has("Garaje"))
        }
    }
}
