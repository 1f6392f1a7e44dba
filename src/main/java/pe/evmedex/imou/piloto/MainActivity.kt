/*
 * Hosts the pilot screen under a dark Material theme drawn edge to edge, and holds a PilotModel
 * that outlives configuration changes.
 */
package pe.evmedex.imou.piloto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
  private val pilot: PilotModel by viewModels()

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    enableEdgeToEdge()
    setContent {
      MaterialTheme(
        colorScheme = darkColorScheme(
          primary = Color(0xFFADDFC8),
          secondary = Color(0xFFD5DAA8),
          surface = Color(0xFF14201D)
        )
      ) {
        PilotScreen(pilot)
      }
    }
  }

  override fun onStop() {
    super.onStop()
    // Live video pauses only when the activity truly leaves view; rotation keeps it running
    // because the view model survives.
    if (!isChangingConfigurations) pilot.pauseLive()
  }
}
