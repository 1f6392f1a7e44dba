/*
 * Turns a pasted code into an endpoint and token by trimming it, checking the casa1. prefix and a
 * 2048-character limit, URL-safe Base64-decoding the rest to JSON and validating its url and key
 * fields. Every failure on the way, including bad Base64 or missing fields, becomes the same
 * IOException with one message for the user.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class Access(val endpoint: HttpUrl, val token: String) {
    companion object {
        fun parse(input: String, allowEmulator: Boolean = false): Access = try {
            val value = input.trim()
            require(value.startsWith("casa1.") && value.length <= 2048)
            val payload = String(Base64.getUrlDecoder().decode(value.removePrefix("casa1.")), Charsets.UTF_8)
            val json = JSONObject(payload)
            val endpoint = json.getString("url").toHttpUrl()
            val emulator = allowEmulator && setOf("127.0.0.1", "10.0.2.2").contains(endpoint.host)
            // Plain HTTP passes only when allowEmulator is true and the host is one of the two
            // listed addresses; any user name or password is rejected.
            require((endpoint.isHttps || emulator) && endpoint.username.isEmpty() && endpoint.password.isEmpty())
            require(
                endpoint.query == null && endpoint.fragment == null &&
                    endpoint.encodedPath == "/",
            )
            val token = json.getString("key")
            require(token.matches(Regex("[A-Za-z0-9_-]{43}")))
            Access(endpoint, token)
        } catch (e: Exception) {
            throw IOException("El código del piloto no es válido. Cópialo completo desde Windows.")
        }
    }
}
