/*
 * Holds fixed pieces of Compose UI as stored lambda values: most emit a single Spanish text label,
 * and one emits a centered progress spinner. Each is a val initialized once, so every access
 * returns the same lambda instance rather than building a new one. The receiver type decides where
 * each can be used: plain lambdas fit any composable slot, RowScope ones fit row-scoped content
 * such as button labels, and LazyItemScope ones are items of a lazy list.
 */
package pe.evmedex.imou.piloto

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Members are internal, so only code in the same module can reference them. None takes parameters,
 * so each always renders identical content.
 */
object `ComposableSingletons$MainActivityKt` {
    internal val `lambda$2118230433`: @Composable () -> Unit = {
        Text(text = "Casa Directo")
    }

    internal val `lambda$-2009459020`: @Composable RowScope.() -> Unit = {
        Text("Cambiar acceso")
    }

    internal val `lambda$398876052`: @Composable RowScope.() -> Unit = {
        Text("Volver a conectar")
    }

    internal val `lambda$-396452770`: @Composable () -> Unit = {
        Text("Código de acceso")
    }

    internal val `lambda$-1488004940`: @Composable RowScope.() -> Unit = {
        Text("Conectar")
    }

    internal val `lambda$1314618425`: @Composable () -> Unit = {
        Text("Grabaciones")
    }

    internal val `lambda$350139952`: @Composable () -> Unit = {
        Text("En directo")
    }

    internal val `lambda$-537224994`: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    internal val `lambda$-1228868267`: @Composable RowScope.() -> Unit = {
        Text("Volver a la lista")
    }

    internal val `lambda$-827534874`: @Composable LazyItemScope.() -> Unit = {
        Text("El piloto no tiene lentes habilitadas para directo.")
    }

    internal val `lambda$-801665195`: @Composable () -> Unit = {
        Text("Todas")
    }

    internal val `lambda$411952515`: @Composable RowScope.() -> Unit = {
        Text("Cargar más")
    }

    /**
     * Fills the row width and pads it by 10 dp, so the spinner sits centered in a full-width list
     * row instead of at its start edge.
     */
    internal val `lambda$-1273160131`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }

    internal val `lambda$1016316286`: @Composable LazyItemScope.() -> Unit = {
        Text("No hay grabaciones para esta selección.")
    }

    /**
     * The angle-quote characters are part of the label text itself and act as arrows on the
     * previous and next buttons.
     */
    internal val `lambda$582670083`: @Composable RowScope.() -> Unit = {
        Text("‹ Anterior")
    }

    internal val `lambda$704361530`: @Composable RowScope.() -> Unit = {
        Text("Siguiente ›")
    }

    internal val `lambda$-1333170320`: @Composable () -> Unit = {
        Text("Original")
    }

    internal val `lambda$-2003782297`: @Composable () -> Unit = {
        Text("Compatible")
    }
}
