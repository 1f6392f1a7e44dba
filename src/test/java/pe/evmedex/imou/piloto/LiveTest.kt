/*
 * Checks the live view against a host whose streaming set names the lenses it is sending to.
 * Opening a lens, switching to another, and going back to the list must each leave exactly the
 * expected lens streaming, or none. Stopping and restarting the activity drops the live view back
 * to the list. The host side is checked with until, since the stop may reach the host after the
 * screen has already changed.
 */
package pe.evmedex.imou.piloto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @Test
    fun aLensShowsLiveSwitchesAndGoesBack() {
        Home.start("entrada-1.mp4").use { host ->
            val screen = Home.pair(host)
            screen.click("En directo")
            screen.click("Entrada")
            screen.waitFor("Directo compatible").waitFor("Primer fotograma en")
            assertEquals(setOf("entrada"), host.streaming)
            screen.click("Patio")
            screen.waitFor("Primer fotograma en")
            assertEquals(setOf("patio"), host.streaming)
            screen.click("Volver a la lista")
            screen.waitFor("Grabaciones")
            assertFalse(screen.has("Directo compatible"))
            // Back sends live_stop, so the host stops sending.
            screen.until { host.streaming.isEmpty() }
        }
    }

    @Test
    fun stoppingTheActivityPausesLive() {
        Home.start("entrada-1.mp4").use { host ->
            val screen = Home.pair(host)
            screen.click("En directo")
            screen.click("Entrada")
            screen.waitFor("Directo compatible")
            // Takes the activity through pause, stop, start and resume, as when the app goes to
            // the background and returns. The live view is not restored afterwards.
            screen.controller.pause().stop().start().resume()
            screen.waitFor("Grabaciones")
            assertFalse(screen.has("Directo compatible"))
            screen.until { host.streaming.isEmpty() }
        }
    }
}
