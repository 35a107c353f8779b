package expo.modules.callerid

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.util.UUID

/**
 * Holds the CRM session (access/refresh tokens + the user it belongs to) in
 * encrypted SharedPreferences (AES-256-SIV keys, AES-256-GCM values).
 */
object SessionStore {
  private const val PREFS = "crm-session"
  private const val KEY_ACCESS = "access_token"
  private const val KEY_REFRESH = "refresh_token"
  private const val KEY_ACCESS_EXPIRES_AT = "access_token_expires_at"
  private const val KEY_USER_ID = "user_id"
  private const val KEY_NAME = "user_name"
  private const val KEY_EMAIL = "user_email"
  private const val KEY_ROLE = "user_role"
  private const val KEY_PERMISSIONS = "user_permissions"
  private const val KEY_CALLER_ID_NUDGE_DISMISSED_COUNT = "caller_id_nudge_dismissed_count"
  private const val KEY_DEVICE_ID = "installation_device_id"

  /**
   * A token expiring at 100_000 ms counts as needing refresh from 70_000 ms.
   */
  private const val EXPIRY_SKEW_MS = 30_000L
  private const val REFRESH_TIMEOUT_MS = 20_000

  private val refreshLock = Any()

  /** Receives the saved session, or null once it is cleared. */
  @Volatile
  var onChange: ((Session?) -> Unit)? = null

  @Volatile
  private var prefs: SharedPreferences? = null

  private fun prefs(context: Context): SharedPreferences {
    // Fast path without the lock once built. @Volatile makes the cached instance visible to other
    // threads.
    prefs?.let { return it }
    return synchronized(this) {
      prefs ?: run {
        val masterKey =
          MasterKey
            .Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences
          .create(
            context.applicationContext,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
          ).also { prefs = it }
      }
    }
  }

  fun get(context: Context): Session? {
    val store = prefs(context)
    // A session exists only while a non-blank refresh token is stored. The access token may be
    // empty.
    val refresh = store.getString(KEY_REFRESH, null)?.takeIf { it.isNotBlank() } ?: return null
    return Session(
      accessToken = store.getString(KEY_ACCESS, null).orEmpty(),
      refreshToken = refresh,
      accessTokenExpiresAt = store.getLong(KEY_ACCESS_EXPIRES_AT, 0L),
      user = SessionUser(
        id = store.getLong(KEY_USER_ID, 0L),
        name = store.getString(KEY_NAME, null).orEmpty(),
        email = store.getString(KEY_EMAIL, null),
        role = store.getString(KEY_ROLE, null).orEmpty()
      ),
      permissions = store.getStringSet(KEY_PERMISSIONS, null)?.toList()
    )
  }

  fun isSignedIn(context: Context): Boolean =
    !prefs(context).getString(KEY_REFRESH, null).isNullOrBlank()

  /**
   * [notify] controls whether [onChange] receives the saved session.
   *
   * [expectedRefreshToken] makes the save conditional: it throws when the
   * stored refresh token no longer matches.
   */
  fun save(context: Context, session: Session, notify: Boolean, expectedRefreshToken: String? = null) {
    // Holding refreshLock makes the token check and the write one step against refresh and clear.
    // The monitor is reentrant, so refresh can call save.
    synchronized(refreshLock) {
      expectedRefreshToken?.let {
        val current = get(context)
        check(current?.refreshToken == it) { "The CRM session changed while updating its permissions." }
      }
      val committed = prefs(context)
        .edit()
        .putString(KEY_ACCESS, session.accessToken)
        .putString(KEY_REFRESH, session.refreshToken)
        .putLong(KEY_ACCESS_EXPIRES_AT, session.accessTokenExpiresAt)
        .putLong(KEY_USER_ID, session.user.id)
        .putString(KEY_NAME, session.user.name)
        .putString(KEY_EMAIL, session.user.email)
        .putString(KEY_ROLE, session.user.role)
        .apply {
          // Null permissions remove the key, so get reads them back as null and not as an empty
          // list.
          if (session.permissions == null) remove(KEY_PERMISSIONS) else putStringSet(KEY_PERMISSIONS, session.permissions.toSet())
        }
        .commit()
      check(committed) { "Couldn't securely save the CRM session." }
      if (notify) onChange?.invoke(session)
    }
  }

  fun clearSession(context: Context, notify: Boolean) {
    // Cached caller data is cleared together with the tokens.
    synchronized(refreshLock) {
      CallerCache.clear(context)
      CallLogSync.clear(context)
      CallLogSyncWorker.cancel(context)
      // User fields and the installation id stay. Only tokens, expiry, permissions and the nudge
      // count go.
      prefs(context)
        .edit()
        .remove(KEY_ACCESS)
        .remove(KEY_REFRESH)
        .remove(KEY_ACCESS_EXPIRES_AT)
        .remove(KEY_PERMISSIONS)
        .remove(KEY_CALLER_ID_NUDGE_DISMISSED_COUNT)
        .commit()
      if (notify) onChange?.invoke(null)
    }
  }

  fun clearEverything(context: Context): Boolean = synchronized(refreshLock) {
    CallerCache.clear(context)
    // Keep only the installation id.
    val devicePrefs = prefs(context)
    val deviceId = devicePrefs.getString(KEY_DEVICE_ID, null)
    // Wipes every key, then writes back the installation id so it survives.
    val editor = devicePrefs.edit().clear()
    if (deviceId != null) editor.putString(KEY_DEVICE_ID, deviceId)
    return@synchronized editor.commit()
  }

  private val deviceIdLock = Any()

  fun deviceId(context: Context): String {
    val store = prefs(context)
    store.getString(KEY_DEVICE_ID, null)?.let { return it }
    return synchronized(deviceIdLock) {
      // Read again under the lock so concurrent first callers all get the same id.
      store.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
        check(store.edit().putString(KEY_DEVICE_ID, it).commit()) {
          "Couldn't securely save the CRM installation id."
        }
      }
    }
  }

  /** Revoke this device session server-side, then always erase local credentials. */
  fun logout(context: Context, deviceId: String?): HttpResponse? {
    return synchronized(refreshLock) {
      try {
        get(context)?.let { session ->
          val body = JSONObject().put("refreshToken", session.refreshToken)
          deviceId?.let { body.put("deviceId", it) }
          CrmHttp.request(
            context,
            "POST",
            "auth/logout",
            body.toString(),
            bearer = null,
            timeoutMillis = REFRESH_TIMEOUT_MS
          )
        }
      } finally {
        // Local credentials are erased even when the revocation request fails.
        clearEverything(context)
        CallerCache.clear(context)
        CallLogSync.clear(context)
        CallerSettings.setLastUserId(context, null)
        CallLogSyncWorker.cancel(context)
        // Listeners are told of sign-out even when no session was stored.
        onChange?.invoke(null)
      }
    }
  }

  fun needsRefresh(session: Session, nowMs: Long = System.currentTimeMillis()): Boolean =
    nowMs >= session.accessTokenExpiresAt - EXPIRY_SKEW_MS

  /**
   * Rotates the refresh token and returns the fresh session. Returns null when there is no
   * session or the server answers 401 (the session is then cleared). Throws on other failures.
   *
   * Double-checked against [accessTokenUsed]: when several background paths race on
   * one old token, only the first reaches the server; the rest read the freshly
   * rotated session from the store.
   *
   * A non-null [organizationId] switches the session's active team (the rotated
   * token is scoped to that team). Switches are never skipped by the
   * double-check.
   */
  fun refresh(context: Context, accessTokenUsed: String?, organizationId: Long? = null): Session? = synchronized(refreshLock) {
    val current = get(context) ?: return null
    // A rotation is skipped only when the caller's token is already stale, the stored one is still
    // usable and no team switch is asked for. A null accessTokenUsed always reaches the server.
    if (organizationId == null && accessTokenUsed != null && current.accessToken != accessTokenUsed && !needsRefresh(current)) {
      // A concurrent path already rotated us into a usable session.
      return current
    }
    val path = if (organizationId == null) "auth/refresh" else "auth/switch-organization"
    val body = JSONObject().put("refreshToken", current.refreshToken)
    organizationId?.let { body.put("organizationId", it) }
    val response = CrmHttp.request(context, "POST", path, body.toString(), bearer = null, timeoutMillis = REFRESH_TIMEOUT_MS)
    // Only 401 ends the session. Other non-2xx statuses throw below and leave the stored session
    // as it was.
    if (response.status == 401) {
      clearSession(context, notify = true)
      return null
    }
    if (response.status !in 200..299) throw HttpStatusException(response.status)

    val json = JSONObject(response.body)
    val user = json.optJSONObject("user")
    val nextUser =
      if (user == null) {
        current.user
      } else {
        SessionUser(
          id = user.optLong("id", current.user.id),
          name = user.str("name") ?: current.user.name,
          email = user.str("email"),
          role = user.str("role") ?: current.user.role
        )
      }
    val next = current.copy(
      accessToken = json.getString("accessToken"),
      refreshToken = json.getString("refreshToken"),
      accessTokenExpiresAt =
        System.currentTimeMillis() + json.optLong("accessTokenExpiresIn", 1L).coerceAtLeast(1L) * 1000,
      user = nextUser,
      // Permissions belong to the previous team after a switch, so they are dropped.
      permissions = if (organizationId == null) current.permissions else null
    )
    // Cached caller data from the previous team is dropped before the switched session is saved.
    if (organizationId != null) {
      CallerCache.clear(context)
      CallLogSync.clear(context)
    }
    save(context, next, notify = true)
    return next
  }
}
