/*
 * Reads and drives the Compose screen of a Robolectric activity through its semantics tree:
 * visible texts, clicks and typing, with waits that let the main looper and background work run.
 */
package pe.evmedex.imou.piloto

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Screen(val controller: ActivityController<out Activity>) {
    companion object {
        /** Launches the app with the device's part in place. */
        fun launch(): Screen {
            Device.setUp()
            // The first frame draws the pairing form before anything is typed into it.
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { idle() }
        }

        /** A frame of a 60 Hz display. */
        private val frame = Duration.ofMillis(16)
    }

    private val activity: Activity = controller.get()

    /** Every view of the window, the decor view first. */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun nodes(): List<SemanticsNode> {
        val owner = views().firstNotNullOfOrNull { it as? ViewRootForTest }?.semanticsOwner ?: return emptyList()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(owner.rootSemanticsNode)
    }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")

    /** Every text on screen, one entry per node. */
    fun texts(): List<String> = nodes().map(::textOf).filter(String::isNotBlank)

    fun has(text: String) = texts().any { text in it }

    fun enabled(label: String) = node(label).config.getOrNull(SemanticsProperties.Disabled) == null

    private fun node(label: String, action: Boolean = true) = nodes().firstOrNull {
        label in textOf(it) && (!action || it.config.getOrNull(SemanticsActions.OnClick) != null)
    } ?: throw AssertionError("No \"$label\" in ${texts()}")

    fun click(label: String) {
        node(label).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Scrolls the list to its end. */
    fun scrollDown() {
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 100_000f)
        idle()
    }

    /** Types code into the pairing form, presses Conectar and waits for the connected screen. */
    fun connect(code: String, seconds: Long = 20): Screen {
        type("Código de acceso", code)
        click("Conectar")
        return waitFor("Conexión", seconds)
    }

    fun type(label: String, value: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && label in textOf(it) }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private var idled = System.nanoTime()

    /**
     * Runs the main looper with the clock moved on by the real time passed since the previous call,
     * a frame at least, so that the app's clock and frames keep in step with real time as on a device.
     */
    fun idle() {
        val wait = frame.minusNanos(System.nanoTime() - idled)
        if (!wait.isNegative) Thread.sleep(wait.toMillis(), wait.toNanosPart() % 1_000_000)
        val now = System.nanoTime()
        val passed = Duration.ofNanos(now - idled)
        idled = now
        shadowOf(Looper.getMainLooper()).idleFor(passed)
    }

    /** Lets the app work until text shows, for up to seconds. */
    fun waitFor(text: String, seconds: Long = 20): Screen = until(seconds, { "\"$text\" never showed: ${texts()}" }) { has(text) }

    /** Lets the app work until done holds, for up to seconds. */
    fun until(seconds: Long = 20, why: () -> String = { "timed out" }, done: () -> Boolean): Screen {
        val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        while (!done()) {
            if (System.nanoTime() > end) throw AssertionError(why())
            idle()
            Thread.sleep(10)
        }
        return this
    }
}
