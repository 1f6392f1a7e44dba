package pe.evmedex.imou.piloto

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Test
    fun aBadCodeIsRefusedOnTheForm() {
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor("Casa Directo").waitFor("Pega el código de acceso")
        assertFalse(screen.enabled("Conectar"))
        screen.type("Código de acceso", "casa1.nada")
        screen.click("Conectar")
        screen.waitFor("El código del piloto no es válido")
    }
}
