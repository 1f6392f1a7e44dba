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
object FixedContent {
    internal val title: @Composable () -> Unit = {
        Text(text = "Casa Directo")
    }

    internal val changeAccess: @Composable RowScope.() -> Unit = {
        Text("Cambiar acceso")
    }

    internal val reconnect: @Composable RowScope.() -> Unit = {
        Text("Volver a conectar")
    }

    internal val accessCode: @Composable () -> Unit = {
        Text("Código de acceso")
    }

    internal val connect: @Composable RowScope.() -> Unit = {
        Text("Conectar")
    }

    internal val recordings: @Composable () -> Unit = {
        Text("Grabaciones")
    }

    internal val live: @Composable () -> Unit = {
        Text("En directo")
    }

    internal val refresh: @Composable RowScope.() -> Unit = {
        Text("Actualizar")
    }

    internal val backToList: @Composable RowScope.() -> Unit = {
        Text("Volver a la lista")
    }

    internal val noLiveLenses: @Composable LazyItemScope.() -> Unit = {
        Text("El piloto no tiene lentes habilitadas para directo.")
    }

    internal val allLenses: @Composable () -> Unit = {
        Text("Todas")
    }

    internal val loadMore: @Composable RowScope.() -> Unit = {
        Text("Cargar más")
    }

    /**
     * Fills the row width and pads it by 10 dp, so the spinner sits centered in a full-width list
     * row instead of at its start edge.
     */
    internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }

    internal val noRecordings: @Composable LazyItemScope.() -> Unit = {
        Text("No hay grabaciones para esta selección.")
    }

    /**
     * The angle-quote characters are part of the label text itself and act as arrows on the
     * previous and next buttons.
     */
    internal val previous: @Composable RowScope.() -> Unit = {
        Text("‹ Anterior")
    }

    internal val next: @Composable RowScope.() -> Unit = {
        Text("Siguiente ›")
    }

    internal val original: @Composable () -> Unit = {
        Text("Original")
    }

    internal val compatible: @Composable () -> Unit = {
        Text("Compatible")
    }
}
