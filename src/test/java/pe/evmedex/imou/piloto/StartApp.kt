/*
 * Starts the app under Robolectric, its host here: launches MainActivity with the real classes,
 * types the access code that the home host printed, presses Conectar, waits for the connected
 * screen and its recordings, prints the texts on it and writes a PNG of the window.
 *
 *   mvn -B -q surefire:test -Dtest=StartApp -Dcasa.code=<code> \
 *     -Djavax.net.ssl.trustStore=<store> -Djavax.net.ssl.trustStorePassword=casa-directo
 */
package pe.evmedex.imou.piloto

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val code = requireNotNull(System.getProperty("casa.code")) { "-Dcasa.code=<the home host's access code>" }
        val screen = Screen.launch().connect(code, 60)
        val activity = screen.controller.get()
        repeat(100) { screen.idle(); Thread.sleep(20) }
        println(screen.texts().joinToString("\n"))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("casa.png", "target/start.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${png.absolutePath}")
    }
}
