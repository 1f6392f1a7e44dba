/*
 * Checks pairing through the code form. A valid code from the host lists its recordings, shows the
 * route and the connection time, and is saved so that AccessStore.load returns it. A malformed
 * code is refused on the form with the validity message, and the app never shows it as connecting.
 */
package pe.evmedex.imou.piloto

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Test
    fun aPastedCodePairsAndListsTheRecordings() {
        Home.start("entrada-noche.mp4", "patio-tarde.mp4").use { host ->
            val screen = Home.pair(host)
            screen.waitFor("entrada-noche").waitFor("patio-tarde").waitFor("WebRTC directo · Conexión")
            assertEquals(host.code, AccessStore(RuntimeEnvironment.getApplication()).load())
            // The time shown is of the order of the real one: a host on this machine answers in well under 5 s.
            val millis = Regex("Conexión (\\d+) ms").find(screen.texts().joinToString())!!.groupValues[1].toLong()
            assertTrue("$millis ms", millis < 5_000)
        }
    }

    @Test
    fun aBadCodeIsRefusedOnTheForm() {
        val screen = Screen.launch()
        screen.waitFor("Casa Directo").waitFor("Pega el código de acceso")
        // With the code field still empty, Conectar is disabled.
        assertFalse(screen.enabled("Conectar"))
        screen.type("Código de acceso", "casa1.nada")
        screen.click("Conectar")
        screen.waitFor("El código del piloto no es válido")
        // The check has to happen before any connecting starts, so the connecting text must never
        // appear.
        assertFalse(screen.has("Conectando"))
    }
}
