/*
 * Checks under Robolectric how the saved access code is kept. A code saved before launch
 * reconnects by itself, and choosing to change access clears it. A retry after the host has closed
 * gives its own error. A stored entry that cannot be read comes back as null and is removed. The
 * store getter builds a new AccessStore over the current test's Application on each use.
 */
package pe.evmedex.imou.piloto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val store get() = AccessStore(RuntimeEnvironment.getApplication())

    @Test
    fun aSavedCodeReconnectsAtStart() {
        Home.start("entrada-noche.mp4").use { host ->
            Device.setUp()
            store.save(host.code)
            // No code is typed, so the recording name can show only if the saved code was used at
            // launch.
            Screen.launch().waitFor("entrada-noche")
        }
    }

    @Test
    fun changingAccessForgetsTheCode() {
        Home.start("entrada-noche.mp4").use { host ->
            val screen = Home.pair(host)
            screen.click("Cambiar acceso")
            screen.waitFor("Pega el código de acceso")
            assertNull(store.load())
        }
    }

    @Test
    fun retryAfterTheHostIsGoneReportsIt() {
        val host = Home.start("entrada-noche.mp4")
        val screen = Home.pair(host)
        host.close()
        screen.waitFor("El piloto de Windows no está disponible.")
        screen.click("Volver a conectar")
        screen.waitFor("No se pudo contactar con el punto de encuentro del piloto.")
    }

    @Test
    fun anUnreadableEntryIsDropped() {
        Device.setUp()
        store.save("casa1.guardado")
        assertEquals("casa1.guardado", store.load())
        // Writes over the entry with a value the store cannot read, using the same file and key;
        // mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("pilot-access", 0).edit().putString("access", "AAAA").commit()
        assertNull(store.load())
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("pilot-access", 0).getString("access", null))
    }
}
