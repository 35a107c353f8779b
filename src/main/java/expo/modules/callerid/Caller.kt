/*
 * Holds a matched lead's caller details and converts them to and from JSON. fromJson reads back
 * what toJson wrote, while fromApi maps the API's nested lead shape. The str and long helpers turn
 * absent, null or blank fields into Kotlin nulls.
 */
package expo.modules.callerid

import org.json.JSONObject

data class Caller(
    val leadId: Long,
    val name: String,
    val phone: String,
    val matchType: String,
    val stageName: String?,
    val stageColor: String?,
    val priority: String?,
    val targetCourse: String?,
    val intake: String?,
    val assignedCounsellorName: String?,
    val lastContactedAt: Long?,
    val nextFollowUp: Long?,
    val updatedAt: Long,
) {
    /**
     * Unrecognised match types, including "primary", show the plain name, while "father" turns the
     * name N into "Father of N".
     */
    fun displayTitle(): String = when (matchType) {
        "alternate" -> "$name (alt)"
        "father" -> "Father of $name"
        "mother" -> "Mother of $name"
        else -> name
    }

    /**
     * With org.json, putting a null value removes the key, so null optional fields are left out of
     * the output rather than written as JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("leadId", leadId)
        .put("name", name)
        .put("phone", phone)
        .put("matchType", matchType)
        .put("stageName", stageName)
        .put("stageColor", stageColor)
        .put("priority", priority)
        .put("targetCourse", targetCourse)
        .put("intake", intake)
        .put("assignedCounsellorName", assignedCounsellorName)
        .put("lastContactedAt", lastContactedAt)
        .put("nextFollowUp", nextFollowUp)
        .put("updatedAt", updatedAt)

    companion object {
        // Counterpart of toJson. The required fields use the throwing getters, so a missing
        // leadId, name, phone, matchType or updatedAt raises JSONException, while omitted optional
        // keys come back as null.
        fun fromJson(json: JSONObject): Caller = Caller(
            leadId = json.getLong("leadId"),
            name = json.getString("name"),
            phone = json.getString("phone"),
            matchType = json.getString("matchType"),
            stageName = json.str("stageName"),
            stageColor = json.str("stageColor"),
            priority = json.str("priority"),
            targetCourse = json.str("targetCourse"),
            intake = json.str("intake"),
            assignedCounsellorName = json.str("assignedCounsellorName"),
            lastContactedAt = json.long("lastContactedAt"),
            nextFollowUp = json.long("nextFollowUp"),
            updatedAt = json.getLong("updatedAt"),
        )

        // Builds a caller from an API lead object; a missing updatedAt falls back to the current time.
        fun fromApi(json: JSONObject): Caller = Caller(
            leadId = json.getLong("leadId"),
            name = json.str("name") ?: "",
            phone = json.str("phone") ?: "",
            matchType = json.str("matchType") ?: "primary",
            stageName = json.optJSONObject("stage")?.str("name"),
            stageColor = json.optJSONObject("stage")?.str("color"),
            priority = json.str("priority"),
            targetCourse = json.str("targetCourse"),
            intake = json.str("intake"),
            assignedCounsellorName = json.optJSONObject("assignedCounsellor")?.str("name"),
            lastContactedAt = Iso.parse(json.str("lastContactedAt")),
            nextFollowUp = Iso.parse(json.str("nextFollowUp")),
            updatedAt = Iso.parse(json.str("updatedAt")) ?: System.currentTimeMillis(),
        )
    }
}

/**
 * Blank values count as absent, so "" or "  " yields null. optString also turns a non-string
 * value, such as a number, into its text.
 */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * For a present value that is not numeric, optLong gives 0 rather than null.
 */
fun JSONObject.long(key: String): Long? =
    if (has(key) && !isNull(key)) optLong(key) else null
