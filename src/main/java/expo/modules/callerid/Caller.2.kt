package expo.modules.callerid

import org.json.JSONObject

/**
 * Missing, JSON null, empty or blank values all give null.
 */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * A present non-numeric value gives 0.
 */
fun JSONObject.long(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null
