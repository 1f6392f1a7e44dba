/*
 * Checks how Session.open fails against a MockWebServer that answers with one canned response.
 * Each failure must surface as an IOException whose message is what the user sees. failure opens a
 * session with a 43-character key, then closes the session and shuts the server down whatever the
 * outcome. sends and socket build responses that upgrade to a WebSocket and, on open, either send
 * one text or run a given action.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    private fun failure(response: MockResponse): String? {
        val server = MockWebServer()
        server.enqueue(response)
        server.start()
        val session = Session(RuntimeEnvironment.getApplication(), Access(server.url("/"), "k".repeat(43)), {}, {})
        return assertThrows(IOException::class.java) { session.open() }.message.also {
            session.close()
            // runCatching keeps a shutdown error from replacing the message being checked.
            runCatching { server.shutdown() }
        }
    }

    private fun sends(text: String) = socket { webSocket -> webSocket.send(text) }

    private fun socket(opened: (WebSocket) -> Unit) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = opened(webSocket)
        // Answers the client's close so that the closing handshake completes.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    })

    @Test
    fun aBadConfigEndsTheSession() {
        val stun = """{"urls":["stun:casa.example"]}"""
        // The rejected configs are an unknown version, five ICE entries, an https URL, and an
        // entry with no URLs. Each config is also the assertion message, so a failing case names
        // itself.
        listOf(
            """{"kind":"config","version":2,"ice":[]}""",
            """{"kind":"config","version":1,"ice":[$stun,$stun,$stun,$stun,$stun]}""",
            """{"kind":"config","version":1,"ice":[{"urls":["https://casa.example"]}]}""",
            """{"kind":"config","version":1,"ice":[{"urls":[]}]}""",
        ).forEach { config ->
            assertEquals(config, "No se pudo negociar con Windows.", failure(sends(config)))
        }
    }

    @Test
    fun theHostsRefusalsReachTheUser() {
        assertEquals("Ocupado", failure(sends("""{"kind":"fatal","text":"Ocupado"}""")))
        assertEquals("Respuesta de señalización inválida.", failure(sends("""{"kind":"hola"}""")))
        // 65,537 characters is one more than 64 KiB, which is 65,536.
        assertEquals("La respuesta de señalización es demasiado grande.", failure(sends("x".repeat(65_537))))
        assertEquals("El código de acceso ya no es válido.", failure(MockResponse().setResponseCode(401)))
        // WebSocket close code 1013 means Try Again Later, and the user sees the unavailable
        // message rather than the host's reason text.
        assertEquals("El piloto de Windows no está disponible.", failure(socket { it.close(1013, "luego") }))
    }
}
