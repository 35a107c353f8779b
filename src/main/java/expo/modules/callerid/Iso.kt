/*
 * Converts between ISO-8601 timestamps and epoch milliseconds in UTC; parse tries each pattern in
 * turn and returns null when none matches.
 */
package expo.modules.callerid

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Small ISO-8601 helpers working in UTC. */
object Iso {
    private val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
    )

    fun parse(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        for (pattern in patterns) {
            try {
                // A new formatter is built per attempt, so calls share no formatter state.
                return SimpleDateFormat(pattern, Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(iso)?.time
            } catch (_: Throwable) {
                // try next pattern
            }
        }
        return null
    }

    /**
     * Always writes milliseconds and a UTC offset, e.g. 0 gives 1970-01-01T00:00:00.000Z.
     */
    fun format(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(epochMillis)
}
