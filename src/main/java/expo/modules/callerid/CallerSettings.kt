package expo.modules.callerid

import android.content.Context
import android.content.SharedPreferences

/**
 * The expo-callerid module's own settings: the CRM API base URL, the lead URL
 * prefix, whether online lookup is allowed, the last user id, and the overlay
 * position.
 */
object CallerSettings {
    private const val PREFS = "callerid-settings"
    private const val LEGACY_CALLER_PREFS = "crm-caller-settings"
    private const val LEGACY_OVERLAY_PREFS = "crm-overlay"
    private const val KEY_API_BASE_URL = "api_base_url"
    private const val KEY_LEAD_URL_PREFIX = "lead_url_prefix"
    private const val KEY_ONLINE_LOOKUP = "online_lookup_enabled"
    private const val KEY_LAST_USER_ID = "last_user_id"
    private const val KEY_OVERLAY_X = "overlay_x"
    private const val KEY_OVERLAY_Y = "overlay_y"
    private const val UNSET = Int.MIN_VALUE

    private fun prefs(context: Context, name: String = PREFS) =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The CRM base URL, or null when none has been stored. */
    fun apiBaseUrl(context: Context): String? = prefs(context).getString(KEY_API_BASE_URL, null)

    fun setApiBaseUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_API_BASE_URL, url.trimEnd('/')).apply()
    }

    /** The URL prefix for opening a lead. Null = unknown. */
    fun leadUrlPrefix(context: Context): String? = prefs(context).getString(KEY_LEAD_URL_PREFIX, null)

    fun setLeadUrlPrefix(context: Context, prefix: String) {
        prefs(context).edit().putString(KEY_LEAD_URL_PREFIX, prefix).apply()
    }

    /** Defaults to on when the flag was never set. */
    fun isOnlineLookupEnabled(context: Context): Boolean =
        prefs(context, LEGACY_CALLER_PREFS).getBoolean(KEY_ONLINE_LOOKUP, true)

    fun setOnlineLookupEnabled(context: Context, enabled: Boolean) {
        prefs(context, LEGACY_CALLER_PREFS).edit().putBoolean(KEY_ONLINE_LOOKUP, enabled).apply()
    }

    /** The last stored user id, or null when none is stored. */
    fun lastUserId(context: Context): Long? =
        prefs(context).getLong(KEY_LAST_USER_ID, 0L).takeIf { it > 0L }

    fun setLastUserId(context: Context, userId: Long?) {
        val editor = prefs(context).edit()
        if (userId != null && userId > 0L) editor.putLong(KEY_LAST_USER_ID, userId)
        else editor.remove(KEY_LAST_USER_ID)
        editor.apply()
    }

    // -- lock-screen overlay position --------------------------------------------
    fun overlayPosition(context: Context): Pair<Int, Int>? {
        val stored = prefs(context, LEGACY_OVERLAY_PREFS)
        val x = stored.getInt(KEY_OVERLAY_X, UNSET)
        val y = stored.getInt(KEY_OVERLAY_Y, UNSET)
        return if (x == UNSET || y == UNSET) null else x to y
    }

    fun saveOverlayPosition(context: Context, x: Int, y: Int) {
        prefs(context, LEGACY_OVERLAY_PREFS).edit()
            .putInt(KEY_OVERLAY_X, x)
            .putInt(KEY_OVERLAY_Y, y)
            .apply()
    }

    fun resetOverlayPosition(context: Context) {
        prefs(context, LEGACY_OVERLAY_PREFS).edit().clear().apply()
    }

    /** Default vertical overlay offset, in dp. */
    const val DEFAULT_OVERLAY_Y_DP = 88
}
