/*
 * Checks a recording descriptor from JSON: a 24-character key of letters, digits, _ or -, a
 * positive byte count and one of two video MIME types. Missing fields read as empty or 0 and fail
 * the check.
 */
package pe.evmedex.imou.piloto

import java.io.IOException
import org.json.JSONObject

data class Asset(val key: String, val length: Long, val mime: String) {
    companion object {
        fun parse(data: JSONObject): Asset {
            val key = data.optString("asset")
            val length = data.optLong("bytes")
            val mime = data.optString("mime")
            if (
                !key.matches(Regex("[A-Za-z0-9_-]{24}")) ||
                length <= 0 || mime !in setOf("video/x-matroska", "video/mp4")
            ) {
                throw IOException("Windows envió una grabación inválida.")
            }
            return Asset(key, length, mime)
        }
    }
}
