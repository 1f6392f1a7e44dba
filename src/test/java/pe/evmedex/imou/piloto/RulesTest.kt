/*
 * Plain unit tests, with no Robolectric, for the app's rules: parsing access codes, assets and
 * clips, formatting dates, and picking the WebRTC route from a stats report. Each access code is
 * built as the prefix casa1. followed by URL-safe Base64 of a JSON object holding url and key.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

class RulesTest {
    /**
     * 43 characters is the key length Access.parse accepts; the bad list shows that one character
     * fewer is refused.
     */
    private val key = "a".repeat(43)
    private fun code(json: String) = "casa1." + Base64.getUrlEncoder().encodeToString(json.toByteArray())

    @Test
    fun accessCodesAreCheckedWhole() {
        // Spaces before the code and a trailing newline are trimmed before parsing.
        val access = Access.parse("  " + code("""{"url":"https://casa.example:8443/","key":"$key"}""") + "\n")
        assertEquals("https://casa.example:8443/", access.endpoint.toString())
        assertEquals(key, access.token)
        // A plain http loopback URL passes only with allowEmulator set; without it, the same kind
        // of URL is in the bad list.
        assertEquals("127.0.0.1", Access.parse(code("""{"url":"http://127.0.0.1:80/","key":"$key"}"""), allowEmulator = true).endpoint.host)
        // Each bad case differs from a good one in one way: plain http, a short key, a path, a
        // query, user info, no key, loopback without the flag, text that is not Base64, text that
        // is not JSON, a missing prefix, or an oversized code. All of them must give the same
        // message.
        listOf(
            code("""{"url":"http://casa.example/","key":"$key"}"""),
            code("""{"url":"https://casa.example/","key":"${key.drop(1)}"}"""),
            code("""{"url":"https://casa.example/v1","key":"$key"}"""),
            code("""{"url":"https://casa.example/?q=1","key":"$key"}"""),
            code("""{"url":"https://user:pw@casa.example/","key":"$key"}"""),
            code("""{"url":"https://casa.example/"}"""),
            code("""{"url":"http://127.0.0.1/","key":"$key"}"""),
            "casa1.%%%",
            code("no json"),
            code("""{"url":"https://casa.example/","key":"$key"}""").removePrefix("casa1."),
            "casa1." + "A".repeat(2048),
        ).forEach { bad ->
            val error = assertThrows(IOException::class.java) { Access.parse(bad) }
            assertEquals("El código del piloto no es válido. Cópialo completo desde Windows.", error.message)
        }
    }

    @Test
    fun assetsAndClipsTakeOnlyWhatTheyNeed() {
        // The asset id is 24 characters from the URL-safe Base64 alphabet. The bad cases use 23
        // characters, include a slash, give zero bytes, or name a mime type not on the list.
        val asset = Asset.parse(JSONObject("""{"asset":"abcdefghijklmnopqrstuv-_","bytes":10,"mime":"video/x-matroska"}"""))
        assertEquals(Asset("abcdefghijklmnopqrstuv-_", 10, "video/x-matroska"), asset)
        listOf(
            """{"asset":"abcdefghijklmnopqrstuv-","bytes":10,"mime":"video/mp4"}""",
            """{"asset":"abcdefghijklmnopqrstuv/_","bytes":10,"mime":"video/mp4"}""",
            """{"asset":"abcdefghijklmnopqrstuv-_","bytes":0,"mime":"video/mp4"}""",
            """{"asset":"abcdefghijklmnopqrstuv-_","bytes":10,"mime":"video/avi"}""",
        ).forEach { bad ->
            assertEquals("Windows envió una grabación inválida.",
                assertThrows(IOException::class.java) { Asset.parse(JSONObject(bad)) }.message)
        }
        // The fourth value, absent from the JSON, comes out as 0. A clip that lacks recorded_at
        // and height throws instead.
        assertEquals(Clip("c", "Patio", "2026-12-25T10:00:00Z", 0, 720),
            Clip.parse(JSONObject("""{"id":"c","label":"Patio","recorded_at":"2026-12-25T10:00:00Z","height":720}""")))
        assertThrows(JSONException::class.java) { Clip.parse(JSONObject("""{"id":"c","label":"Patio"}""")) }
    }

    @Test
    fun datesKeepTheirOwnClock() {
        // The time keeps the clock it was written in and is not moved to the device's zone. A text
        // that is not a date comes back unchanged.
        assertEquals("25/12/2026 · 10:15:30", localDate("2026-12-25T10:15:30-05:00"))
        assertEquals("ayer", localDate("ayer"))
    }

    @Test
    fun theRouteComesFromTheChosenCandidatePair() {
        fun report(vararg stats: RTCStats) = RTCStatsReport(stats.associateBy { it.id })
        val local = RTCStats("L", "local-candidate", mapOf("candidateType" to "host"))
        val relay = RTCStats("R", "remote-candidate", mapOf("candidateType" to "relay"))
        val host = RTCStats("H", "remote-candidate", mapOf("candidateType" to "srflx"))
        val relayed = RTCStats("P1", "candidate-pair", mapOf("localCandidateId" to "L", "remoteCandidateId" to "R"))
        val direct = RTCStats("P2", "candidate-pair", mapOf("localCandidateId" to "L", "remoteCandidateId" to "H",
            "state" to "succeeded", "nominated" to true))
        val transport = RTCStats("T", "transport", mapOf("selectedCandidatePairId" to "P1"))
        // routeOf follows the transport's selectedCandidatePairId when there is one. P1 leads to
        // the relay candidate, which gives TURN. Without a transport it takes the succeeded,
        // nominated pair P2, whose remote candidate is srflx, which gives direct. A pair that is
        // neither selected nor succeeded gives null, and so does a pair whose local candidate is
        // missing.
        assertEquals("Retransmisor TURN", routeOf(report(local, relay, host, relayed, direct, transport)))
        assertEquals("WebRTC directo", routeOf(report(local, relay, host, relayed, direct)))
        assertNull(routeOf(report(local, relay, relayed)))
        assertNull(routeOf(report(relay, direct)))
    }
}
