/*
 * Holds the state behind a pilot screen that connects, through a Session, to a remote catalogue of
 * recorded clips and live lenses. connect parses an access code, opens the Session to get a
 * Transfer, saves the code, loads the catalogue, then polls the route every three seconds.
 * Catalogue, playback and live requests all reuse that Transfer and publish their results as
 * copies of one PilotUi state flow. A generation counter, bumped on every connect and teardown,
 * makes callbacks and failures from an old session drop out instead of overwriting newer state.
 */
package pe.evmedex.imou.piloto

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Owns the identity, the Session and everything the screen shows. */
class PilotModel(app: Application) : AndroidViewModel(app) {
    private val store = AccessStore(app)
    private val screen = MutableStateFlow(PilotUi())
    val ui: StateFlow<PilotUi> = screen.asStateFlow()
    private var code: String? = null

    private var session: Session? = null
    private var pipe: Transfer? = null
    private var connectionJob: Job? = null
    private var catalogueJob: Job? = null
    private var playJob: Job? = null
    /**
     * Incremented by connect and stopSession; each attempt captures its value so late results can
     * tell they are stale.
     */
    private var generation = 0L
    /**
     * Elapsed-realtime mark taken when a view begins, used to measure time to first frame.
     */
    private var started = 0L
    /**
     * True from the moment a live stream is asked for until live_stop succeeds, so an interrupted
     * opening still gets released.
     */
    private var liveRequested = false

    init {
        code = store.load()
        // Rebuilds the connection from the saved code as soon as the model is created.
        code?.let(::connect)  // a saved identity connects on its own
    }

    fun connect(value: String = code.orEmpty()) {
        // A code that fails to parse only sets an error and leaves any current session running.
        val access = try {
            Access.parse(value)
        } catch (failure: Exception) {
            screen.value = screen.value.copy(error = failure.message)
            return
        }
        stopSession()
        code = value.trim()
        val attempt = ++generation
        // A fresh PilotUi drops the previous catalogue, selection and error.
        screen.value = PilotUi(paired = true, connecting = true)
        val fresh = Session(
            getApplication(), access,
            video = { track ->
                viewModelScope.launch { if (generation == attempt) screen.value = screen.value.copy(track = track) }
            },
            disconnected = { problem ->
                viewModelScope.launch {
                    if (generation == attempt) {
                        stopSession()
                        screen.value = PilotUi(paired = true, error = problem)
                    }
                }
            }
        )
        session = fresh
        connectionJob = viewModelScope.launch {
            try {
                // runInterruptible lets cancelling the job interrupt the blocking open on the IO
                // thread.
                val opened = runInterruptible(Dispatchers.IO) { fresh.open() }
                pipe = opened
                // The code is stored only after open succeeds, so a bad code is never persisted.
                runInterruptible(Dispatchers.IO) { store.save(value) }  // proven good
                screen.value = screen.value.copy(
                    connected = true, connecting = false, connectMillis = fresh.connectMillis)
                loadCatalogue()
                // stopSession clears session and cancels this job, which ends the polling loop.
                while (session === fresh) {  // refresh the route while this session is current
                    fresh.route { value -> viewModelScope.launch { if (value != null && generation == attempt) screen.value = screen.value.copy(route = value) } }
                    delay(3_000)
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a teardown is never shown as a connection
                // error.
                throw failure
            } catch (failure: Exception) {
                // If a newer attempt or a teardown has already bumped generation, this failure is
                // ignored.
                if (generation == attempt) {
                    pipe = null; fresh.close()
                    screen.value = PilotUi(
                        paired = true, error = failure.message ?: "No se pudo conectar con Windows.")
                }
            }
        }
    }

    fun forget() {
        stopSession(); code = null; store.clear()
        screen.value = PilotUi()
    }

    fun loadCatalogue(filter: Lens? = screen.value.filter, more: Boolean = false) {
        val current = pipe ?: return
        val before = screen.value
        // A request for more is dropped while a load is running or when there is no further page.
        if (more && (before.catalogLoading || before.cursor == null)) return
        catalogueJob?.cancel()
        val cursor = if (more) before.cursor else null
        screen.value = before.copy(
            catalogLoading = true,
            filter = filter, cursor = cursor,
            clips = if (!more && filter != before.filter) emptyList() else before.clips)
        catalogueJob = viewModelScope.launch {
            try {
                val data = runInterruptible(Dispatchers.IO) {
                    current.query(packet("op" to "catalog", "lens" to filter?.id, "before" to cursor))
                }
                val fetched = data.getJSONArray("items")
                val lensArray = data.getJSONArray("lenses")
                val lenses = (0 until lensArray.length()).map { index ->
                    val obj = lensArray.getJSONObject(index)
                    Lens(obj.getString("id"), obj.getString("label"), obj.getBoolean("live"))
                }
                val clips = (0 until fetched.length()).map { index -> Clip.parse(fetched.getJSONObject(index)) }
                // next ends up null when the key is missing, JSON null or blank, which stops
                // further paging.
                val next = data.takeUnless { it.isNull("next") }?.optString("next")?.takeIf(String::isNotBlank)
                // distinctBy keeps the first occurrence, so shown [a, b] plus fetched [b, c] gives
                // [a, b, c].
                val retained = if (more) (screen.value.clips + clips).distinctBy { it.id } else clips
                screen.value = screen.value.copy(
                    catalogLoading = false, clips = retained, lenses = lenses, cursor = next)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                screen.value = screen.value.copy(
                    catalogLoading = false, error = failure.message ?: "Catálogo no disponible.")
            }
        }
    }

    fun play(clip: Clip, compatible: Boolean = false) {
        val current = pipe ?: return
        // Read before begin, since a pending live stream must be stopped before the clip is
        // opened.
        val restart = liveRequested
        begin(screen.value.copy(selected = clip, live = null))
        playJob = viewModelScope.launch {
            try {
                if (restart) stopLive(current)
                val asset = runInterruptible(Dispatchers.IO) {
                    Asset.parse(current.query(
                        packet("op" to "open", "clip" to clip.id,
                            "quality" to if (compatible) "compatible" else "original"),
                        if (compatible) 190 else 24))
                }
                // The Transfer travels with Playback so the player can use the same connection.
                screen.value = screen.value.copy(loading = false, playback = Playback(clip, asset, current, compatible))
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                playError(failure.message ?: "No se pudo abrir la grabación.")
            }
        }
    }

    fun openLive(lens: Lens) {
        val current = pipe ?: return
        // Set before the request, so stopViewing sends live_stop even if the opening is cancelled
        // midway.
        liveRequested = true
        begin(screen.value.copy(selected = null, live = lens))
        playJob = viewModelScope.launch {
            try {
                runInterruptible(Dispatchers.IO) { current.query(packet("op" to "live_start", "lens" to lens.id), 20) }
                screen.value = screen.value.copy(loading = false)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                playError(failure.message ?: "No se pudo abrir el directo.")
            }
        }
    }

    fun stopViewing() {
        playJob?.cancel()
        if (liveRequested) pipe?.let { current ->
            // Stopping the visible view cancels the opening; releasing a claimed stream is separate.
            playJob = viewModelScope.launch {
                try {
                    stopLive(current)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                }
            }
        }
        screen.value = screen.value.copy(
            loading = false, firstFrame = null, selected = null, playback = null, live = null, error = null)
    }

    fun pauseLive() {
        // Does nothing while a recording is shown; only a live view is stopped.
        if (liveRequested) stopViewing()
    }

    fun adjacent(step: Int) {
        val current = screen.value
        // indexOfFirst gives -1 when nothing is selected or the selection is no longer listed, and
        // then nothing plays.
        val index = current.clips.indexOfFirst { it.id == current.selected?.id }
        // getOrNull makes stepping past either end a no-op: index 0 with step -1 asks for -1 and
        // gets null.
        if (index >= 0) current.clips.getOrNull(index + step)?.let(::play)
    }

    fun rendered(asset: String? = null, lens: String? = null) {
        viewModelScope.launch {
            val before = screen.value
            // Only the first report counts, and only when it names the asset or lens currently
            // shown, so a late frame from an earlier view is ignored.
            if (before.firstFrame == null && (
                    (asset != null && before.playback?.asset?.key == asset) ||
                    (lens != null && before.live?.id == lens))) {
                // Elapsed since begin: started at 1000 and rendered at 1450 gives 450.
                screen.value = before.copy(firstFrame = SystemClock.elapsedRealtime() - started)
            }
        }
    }

    fun playError(message: String) { screen.value = screen.value.copy(loading = false, error = message) }
    private fun begin(value: PilotUi) {
        // Cancelling first stops an earlier opening from later clearing loading or overwriting
        // playback.
        playJob?.cancel(); started = SystemClock.elapsedRealtime()
        screen.value = value.copy(loading = true, firstFrame = null, playback = null, error = null)
    }
    private suspend fun stopLive(current: Transfer) {
        runInterruptible(Dispatchers.IO) { current.query(packet("op" to "live_stop")) }
        // Cleared only after the stop succeeds; on failure it stays true and the next play or
        // stopViewing tries again.
        liveRequested = false
    }
    private fun stopSession() {
        // generation is bumped before anything is cancelled, so callbacks already queued from the
        // old session find it changed and do nothing.
        generation += 1; connectionJob?.cancel(); catalogueJob?.cancel()
        playJob?.cancel(); liveRequested = false
        pipe = null; session?.close(); session = null
    }
    /**
     * Tears down the session when the ViewModel is destroyed.
     */
    override fun onCleared() { stopSession() }
}
