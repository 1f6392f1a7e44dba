/*
 * Hosts the pilot screen under a dark Material theme drawn edge to edge, and holds a PilotModel
 * that outlives configuration changes.
 *
 * Renders the phone side of the pilot as one Compose screen driven by PilotModel's ui state: a
 * pairing form until connected, then a catalogue of lenses and clips, and a viewer for one
 * recording or live lens. Every user action is forwarded to a model method, and the screen only
 * redraws from the resulting state; it keeps just the typed code and the live-only toggle locally.
 * Recordings play through ExoPlayer reading RecordingSource over the playback's pipe, while live
 * lenses draw a WebRTC VideoTrack into a SurfaceViewRenderer. Both views report their first
 * rendered frame back to the model, and localDate formats clip timestamps for display.
 */
package pe.evmedex.imou.piloto

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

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

/**
 * Picks one of three views from ui: the pairing column while ui.connected is false, the viewer
 * while ui.selected or ui.live is set, and the catalogue otherwise. The viewer takes priority over
 * the catalogue, so opening something hides the list without clearing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PilotScreen(
    model: PilotModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and shows the
    // latest value again once it returns.
    val state = model.ui.collectAsStateWithLifecycle()
    val ui by state

    // The access code is held only here, never in the model; remember keeps it across
    // recompositions but not across activity recreation.
    var input by remember { mutableStateOf("") }
    // Switching this toggle only changes what is drawn; it calls nothing on the model.
    var liveOnly by remember { mutableStateOf(false) }
    // Back is intercepted only while a clip or live lens is open, returning to the list; otherwise
    // the system handles back as usual.
    BackHandler(enabled = ui.selected != null || ui.live != null) {
        model.stopViewing()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = FixedContent.title,
                actions = {
                    if (ui.paired) {
                        // The local code is cleared before forget so the pairing form that follows
                        // starts empty.
                        TextButton(onClick = {
                            input = ""
                            model.forget()
                        }, content = FixedContent.changeAccess)
                    }
                },
            )
        },
    ) { padding ->
        if (!ui.connected) {
            // Pairing screen.
            Column(
                Modifier.padding(padding).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // connecting is checked first, so the spinner shows even for a paired device; a
                // paired but disconnected device gets a retry instead of the code field.
                when {
                    ui.connecting -> {
                        CircularProgressIndicator()
                        Text("Conectando con el piloto de Windows…")
                    }
                    ui.paired -> {
                        Text(ui.error ?: "El piloto no está conectado.")
                        // connect() without a code, unlike the code form below, which passes the
                        // typed value.
                        Button(onClick = { model.connect() }, content = FixedContent.reconnect)
                    }
                    else -> {
                        Text("Pega el código de acceso generado en el Windows de casa.")
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            label = FixedContent.accessCode,
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The code is handed to the model and then wiped from the field; the
                        // button stays disabled for empty or whitespace-only input.
                        Button(
                            onClick = {
                                model.connect(input)
                                input = ""
                            },
                            enabled = input.isNotBlank(),
                            content = FixedContent.connect,
                        )
                        ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
            // Leaves the Scaffold content lambda early, so the browser below is never composed
            // while disconnected.
            return@Scaffold
        }

        // Browser / viewer.
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The header item is always first and shows the route and how long the connection
            // took, in both the list and the viewer.
            item {
                Text(
                    "${ui.route} · Conexión ${ui.connectMillis} ms",
                    color = MaterialTheme.colorScheme.secondary,
                )
                if (ui.selected == null && ui.live == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = !liveOnly,
                            onClick = { liveOnly = false },
                            label = FixedContent.recordings,
                        )
                        FilterChip(
                            selected = liveOnly,
                            onClick = { liveOnly = true },
                            label = FixedContent.live,
                        )
                        if (!liveOnly) {
                            // Calls loadCatalogue with its default arguments, unlike the more =
                            // true paging call at the end of the list.
                            TextButton(onClick = { model.loadCatalogue() }, content = FixedContent.refresh)
                        }
                    }
                }
            }
            val clip = ui.selected
            val lens = ui.live
            // The whole viewer is a single lazy item, so the back button, video and controls
            // scroll together.
            if (clip != null || lens != null) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        TextButton(
                            onClick = model::stopViewing,
                            content = FixedContent.backToList,
                        )
                        // The clip's label wins when both a clip and a lens are set; orEmpty shows
                        // nothing rather than "null".
                        Text(
                            (clip?.label ?: lens?.label).orEmpty(),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        clip?.let { Text(localDate(it.date)) }
                        if (lens != null) {
                            Text("Directo compatible", color = MaterialTheme.colorScheme.secondary)
                        }
                        if (ui.loading) { CircularProgressIndicator() }
                        // Copied to a local val so the null check smart-casts for the
                        // RecordingVideo call.
                        val playback = ui.playback
                        if (playback != null) {
                            // ended passes the same step, -1, as the "Siguiente" button, so a
                            // finished recording moves on exactly as that button would.
                            RecordingVideo(
                                playback = playback,
                                rendered = { model.rendered(playback.asset.key) },
                                onError = { model.playError(it) },
                                ended = { model.adjacent(-1) },
                            )
                        }
                        // Live video is attached only after loading ends and a track exists; until
                        // then only the spinner shows.
                        if (lens != null && !ui.loading) {
                            ui.track?.let { track ->
                                LiveVideo(track = track, lensId = lens.id, rendered = { model.rendered(null, lens.id) })
                            }
                        }
                        ui.firstFrame?.let { Text("Primer fotograma en $it ms") }
                        if (clip != null) ClipActions(ui, clip, model)
                        else if (lens != null) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            val cameras = ui.lenses.filter { it.live }
                            items(
                                cameras.size,
                                CameraChipKey({ (it as Lens).id }, cameras),
                                CameraChipContentType(CameraChipNullKey, cameras),
                                { CameraChipItem(cameras, lens, model)(this, it) },
                            )
                        }
                    }
                }
            } else {
                // Live-only mode lists only lenses whose live flag is set; tapping one opens it
                // through openLive.
                if (liveOnly) { val cameras = ui.lenses.filter { it.live }
                    items(cameras.size, ItemKey({ (it as Lens).id }, cameras), ItemContentType(NullItemKey, cameras), { LensCardItem(cameras, model)(this, it) })
                    // The empty message waits until the catalogue is not loading, so it does not
                    // flash during a fetch.
                    if (ui.lenses.none { it.live } && !ui.catalogLoading) {
                        item(content = FixedContent.noLiveLenses)
                    }
                } else {
                    item {
                        // The lens filter row is a horizontal LazyRow inside one item of the
                        // vertical list; "Todas" clears the filter with null.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            item {
                                FilterChip(
                                    selected = ui.filter == null,
                                    onClick = { model.loadCatalogue(null) },
                                    label = FixedContent.allLenses,
                                )
                            }
                            items(
                                ui.lenses.size,
                                FilterChipKey({ (it as Lens).id }, ui.lenses),
                                FilterChipContentType(FilterChipNullKey, ui.lenses),
                                { FilterChipItem(ui.lenses, model, state)(this, it) },
                            )
                        }
                    }
                    // Clip ids serve as lazy keys and must be unique, since LazyColumn rejects
                    // duplicate keys.
                    items(ui.clips.size, ItemKey({ (it as Clip).id }, ui.clips), ItemContentType(NullItemKey, ui.clips), { ClipCardItem(ui.clips, model)(this, it) })
                    if (ui.cursor != null) {
                        item(key = "load") {
                            // Infinite scroll: lazy items compose only near the viewport, so this
                            // runs when the user reaches the end of the list, and again whenever
                            // the cursor changes to a new page. The button remains as a manual
                            // fallback and is disabled while loading.
                            LaunchedEffect(ui.cursor) {
                                model.loadCatalogue(more = true)
                            }
                            TextButton(
                                onClick = { model.loadCatalogue(more = true) },
                                enabled = !ui.catalogLoading,
                                content = FixedContent.loadMore,
                            )
                        }
                    }
                    if (ui.catalogLoading) { item(content = FixedContent.loadingRow) }
                    // Requires no error as well, so a failed load shows only the error text and
                    // not "Sin grabaciones" too.
                    if (ui.clips.isEmpty() && !ui.catalogLoading && ui.error == null) {
                        item(content = FixedContent.noRecordings)
                    }
                }
            }
            // Any error is appended as the last item, in both the viewer and the list.
            ui.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) } }
        }
    }
}

/**
 * Steps through ui.clips around the open clip and switches between normal and compatible playback.
 */
@Composable
private fun ClipActions(ui: PilotUi, clip: Clip, model: PilotModel) {
    // indexOfFirst gives -1 when the clip is no longer in the loaded list, which disables both
    // step buttons.
    val index = ui.clips.indexOfFirst { it.id == clip.id }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // "Anterior" steps to index + 1 and "Siguiente" to index - 1; with three clips and index
        // 0, only "Anterior" is enabled (0 < 2, but not 0 > 0).
        TextButton({ model.adjacent(1) }, enabled = index >= 0 && index < ui.clips.lastIndex, content = FixedContent.previous)
        TextButton({ model.adjacent(-1) }, enabled = index > 0, content = FixedContent.next)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // "Original" also counts as selected while playback is null; both chips are disabled
        // while loading.
        FilterChip(!(ui.playback?.compatible ?: false), { model.play(clip) }, label = FixedContent.original, enabled = !ui.loading)
        FilterChip(ui.playback?.compatible == true, { model.play(clip, true) }, label = FixedContent.compatible, enabled = !ui.loading)
    }
}

/**
 * Recording playback: ExoPlayer rendering a progressive source backed by RecordingSource, which
 * reads the recording through the playback's pipe.
 */
@OptIn(UnstableApi::class)
@Composable
private fun RecordingVideo(
    playback: Playback,
    rendered: () -> Unit,
    onError: (String) -> Unit,
    ended: () -> Unit,
) {
    val context = LocalContext.current
    val key = playback.asset.key
    // The player is rebuilt only when the asset key changes; a new Playback with the same key
    // keeps the existing player and its original pipe.
    val player = remember(key) {
        val item = MediaItem.Builder()
            .setUri(Uri.parse("casa-p2p://recording/${playback.asset.key}"))
            .setMimeType(playback.asset.mime)
            .build()
        // The lambda is the DataSource factory, so each source ExoPlayer opens is a new
        // RecordingSource over the same asset and pipe.
        val source = ProgressiveMediaSource.Factory {
            RecordingSource(playback.asset, playback.pipe)
        }.createMediaSource(item)
        // prepare plus playWhenReady makes playback start as soon as enough data has been read,
        // with no user action.
        ExoPlayer.Builder(context).build().apply {
            setMediaSource(source)
            prepare()
            playWhenReady = true
        }
    }
    // Pauses on lifecycle pause or when leaving composition; nothing restarts playback on resume,
    // so the user resumes from the controls.
    LifecycleResumeEffect(player) { PausePlayerOnPauseOrDispose(this, player) }
    DisposableEffect(player) {
        val listener = RecordingPlayerListener(rendered, ended, onError, playback)
        player.addListener(listener)
        ReleasePlayerOnDispose(player, listener)
    }
    // update reattaches the player on each recomposition, and onRelease detaches it so the
    // discarded PlayerView holds no reference.
    AndroidView(
        factory = { PlayerView(it).apply {
            // The controller stays hidden at start and after a tap hides again after 2500 ms.
            controllerShowTimeoutMs = 2500
            setControllerAutoShow(false)
        } },
        onRelease = { it.player = null },
        update = { it.player = player },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
    )
}

/**
 * Shows a live WebRTC track in a SurfaceViewRenderer and calls rendered on its first frame.
 */
@Composable
private fun LiveVideo(track: VideoTrack, lensId: String, rendered: () -> Unit) {
    val context = LocalContext.current
    // A renderer is created for each track and lens pair, so switching lens gives a fresh surface.
    val view = remember(track, lensId) {
        SurfaceViewRenderer(context).apply {
            // The renderer shares WebRtc.egl's EGL context, and its first-frame event feeds
            // rendered.
            init(WebRtc.egl.eglBaseContext, object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() = rendered()
                // Resolution changes are ignored; SCALE_ASPECT_FIT letterboxes each frame inside
                // the fixed 16:9 box.
                override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) { }
            })
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        }
    }
    DisposableEffect(track, view) {
        // A failed addSink is swallowed, leaving an empty view; the sink is removed, and the
        // renderer released, whenever track or view change or the composable leaves.
        runCatching { track.addSink(view) }
        onDispose { track.removeSink(view); view.release() }
    }
    // A new renderer gets a fresh AndroidView.
    key(view) {
        // AndroidView calls factory only once per slot, so without the key an older renderer would
        // stay on screen.
        AndroidView(factory = { view }, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f))
    }
}

/**
 * Built once and shared; DateTimeFormatter is immutable, so reuse across calls is fine.
 */
private val timeFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm:ss")

/**
 * Parses an ISO-8601 date-time with offset and keeps that offset's clock time, with no conversion
 * to the device zone. Any string that does not parse is returned unchanged rather than throwing.
 */
fun localDate(value: String): String = runCatching {
    OffsetDateTime.parse(value).format(timeFormat)
}.getOrDefault(value)
