/*
 * Holds one recording row. parse needs id, label and recorded_at, since getString throws when a
 * key is absent, while a missing width or height becomes 0.
 */
package pe.evmedex.imou.piloto

import org.json.JSONObject

data class Clip(
    val id: String,
    val label: String,
    val date: String,
    val width: Int,
    val height: Int,
) {
    companion object {
        fun parse(row: JSONObject) = Clip(
            id = row.getString("id"),
            label = row.getString("label"),
            date = row.getString("recorded_at"),
            width = row.optInt("width"),
            height = row.optInt("height"),
        )
    }
}
