/*
 * Connects the JavaScript layer to native session storage, caller caching, call-log syncing and
 * Android permission and settings screens. The module definition registers each exported function,
 * and most of them delegate to the session, settings, cache and sync objects, always through the
 * application context. When the module is created, it points the shared session store's change
 * callback at an event emitter, and it clears that callback when destroyed. Permission requests
 * park their promise in a pending field and launch a system screen. OnActivityResult matches the
 * request code, resolves that promise with freshly queried state and empties the field.
 */
package expo.modules.callerid

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposed to the React Native layer. Owns session storage and
 * Android permission / OEM-settings flows.
 */
class CallerIdModule : Module() {
  /**
   * Resolved again on every access, so a function body throws ReactContextLost once the React
   * context is gone rather than using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  /**
   * Holds at most one outstanding screening-role request. A new request resolves any earlier one
   * before replacing it, and the activity result clears it.
   */
  private var pendingRole: Promise? = null
  private var pendingOverlay: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("CallerId")

    Events("onSessionChange")

    OnCreate {
      // The store keeps a single callback, so only the most recently created module instance
      // receives changes, and it forwards them as onSessionChange with a null session when none is
      // present.
      SessionStore.onChange = { session ->
        sendEvent("onSessionChange", mapOf("session" to session?.toMap()))
      }
    }

    OnDestroy {
      SessionStore.onChange = null
    }

    // Pick up call-log calls made or missed since the last sync whenever the
    // app returns to the foreground.
    OnActivityEntersForeground {
      // With no React context, the foreground sync is silently skipped.
      appContext.reactContext?.let { CallLogSync.runInBackground(it) }
    }

    // ── Configuration ───────────────────────────────────────────────────────

    Function("setBaseUrl") { url: String ->
      CallerSettings.setApiBaseUrl(context, url)
    }

    Function("setLeadUrlPrefix") { prefix: String ->
      CallerSettings.setLeadUrlPrefix(context, prefix)
    }

    // ── Session ─────────────────────────────────────────────────────────────

    AsyncFunction("saveSession") { session: SessionInput ->
      val s = Session(
        accessToken = session.accessToken,
        refreshToken = session.refreshToken,
        accessTokenExpiresAt = session.accessTokenExpiresAt.toLong(),
        user = SessionUser(
          id = session.user.id.toLong(),
          name = session.user.name,
          email = session.user.email,
          role = session.user.role,
        ),
        permissions = session.permissions,
      )
      // A different user signing in on a shared device must not inherit the
      // previous user's cached caller names or call history.
      val previous = CallerSettings.lastUserId(context)
      // Clearing happens only when a previous user is recorded, the new id is positive and the two
      // differ. For example, previous 7 and new 9 clears both, previous 7 and new 7 keeps them,
      // and a first sign-in with no previous user keeps them.
      if (previous != null && s.user.id > 0 && previous != s.user.id) {
        CallerCache.clear(context)
        CallLogSync.clear(context)
      }
      SessionStore.save(context, s, notify = false, expectedRefreshToken = session.expectedRefreshToken)
      // Recorded after the save, so the next sign-in compares against this user.
      CallerSettings.setLastUserId(context, s.user.id)
      // A fresh sign-in (including re-sign-in after token expiry) should
      // start syncing call history again without waiting for the periodic job.
      CallLogSyncWorker.schedule(context)
    }

    AsyncFunction("getSession") {
      return@AsyncFunction SessionStore.get(context)?.toMap()
    }

    AsyncFunction("refreshSession") { expectedRefreshToken: String? ->
      return@AsyncFunction SessionStore.refresh(context, expectedRefreshToken)?.toMap()
    }

    // Swap to another organization the user belongs to. A null result means
    // the session is gone and the user must sign in again.
    AsyncFunction("switchOrganization") { organizationId: Double ->
      val refreshed = SessionStore.refresh(context, null, organizationId.toLong())
      // Calling error throws IllegalStateException, which rejects the promise with this message
      // instead of returning null.
      return@AsyncFunction (refreshed ?: error("Your session has expired. Please sign in again.")).toMap()
    }

    AsyncFunction("logoutSession") { expectedRefreshToken: String? ->
      SessionStore.logout(context, expectedRefreshToken)
    }

    AsyncFunction("clearSession") {
      SessionStore.clearSession(context, notify = false)
    }

    AsyncFunction("clearEverything") {
      // The last user id is reset below as well, so the next sign-in is treated as having no
      // previous user.
      SessionStore.clearEverything(context)
      CallerCache.clear(context)
      CallLogSync.clear(context)
      CallerSettings.setLastUserId(context, null)
      // Nothing left to sync once logged out.
      CallLogSyncWorker.cancel(context)
    }

    AsyncFunction("deviceId") {
      return@AsyncFunction SessionStore.deviceId(context)
    }

    // ── Status & permissions ────────────────────────────────────────────────

    AsyncFunction("getStatus") {
      // Numbers cross to JavaScript as doubles, so the sync timestamp is converted, and it stays
      // null when no sync has been recorded. Screening counts as supported from API level Q
      // onward.
      return@AsyncFunction mapOf(
        "screeningSupported" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),
        "screeningRoleHeld" to isRoleHeld(),
        "canDrawOverlays" to CallerOverlay.canDraw(context),
        "callLogGranted" to CallLogSync.hasPermission(context),
        "onlineLookupEnabled" to CallerSettings.isOnlineLookupEnabled(context),
        "signedIn" to SessionStore.isSignedIn(context),
        "hasKnownAutoStartScreen" to OemSettings.hasKnownAutoStartScreen(),
        "deviceLabel" to OemSettings.deviceLabel(),
        "lastCallLogSyncAt" to CallLogSync.lastSyncedAt(context)?.toDouble(),
      )
    }

    AsyncFunction("requestScreeningRole") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        promise.resolve(false)
        return@AsyncFunction
      }
      // The promise resolves false below Q, when the service is missing or when the role is
      // unavailable. It resolves true without a prompt if the role is already held.
      val roleManager = context.getSystemService(RoleManager::class.java)
      if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(false)
        return@AsyncFunction
      }
      if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // An earlier caller still waiting gets the current role state, so its promise is not left
      // unresolved when replaced.
      pendingRole?.resolve(isRoleHeld())
      pendingRole = promise
      activity.startActivityForResult(
        roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
        REQUEST_ROLE,
      )
    }

    AsyncFunction("requestOverlayPermission") { promise: Promise ->
      if (CallerOverlay.canDraw(context)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity ?: throw Exceptions.MissingActivity()
      // As with the role request, a replaced overlay promise is resolved with the current
      // permission state.
      pendingOverlay?.resolve(CallerOverlay.canDraw(context))
      pendingOverlay = promise
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
      )
      activity.startActivityForResult(intent, REQUEST_OVERLAY)
    }

    // The result code is ignored, and each promise reflects the state re-read after the screen
    // closes. Request codes other than these two are not acted on here.
    OnActivityResult { _, payload ->
      when (payload.requestCode) {
        REQUEST_ROLE -> {
          pendingRole?.resolve(isRoleHeld())
          pendingRole = null
        }
        REQUEST_OVERLAY -> {
          pendingOverlay?.resolve(CallerOverlay.canDraw(context))
          pendingOverlay = null
        }
      }
    }

    // ── Settings deep-links ─────────────────────────────────────────────────

    Function("openAutoStartSettings") {
      OemSettings.openAutoStartSettings(context)
    }

    Function("openBatteryOptimizationSettings") {
      OemSettings.openBatteryOptimisation(context)
    }

    Function("openAppSettings") {
      OemSettings.openAppSettings(context)
    }

    // ── Behaviour ───────────────────────────────────────────────────────────

    Function("setOnlineLookupEnabled") { enabled: Boolean ->
      CallerSettings.setOnlineLookupEnabled(context, enabled)
    }

    Function("resetOverlayPosition") {
      CallerSettings.resetOverlayPosition(context)
    }

    // ── Call log ────────────────────────────────────────────────────────────

    // Read the device call log and sync anything new. Also (re)schedules the
    // periodic background sync.
    AsyncFunction("syncCallLog") {
      // Scheduling comes first, so the periodic job is set up even if the immediate run throws.
      CallLogSyncWorker.schedule(context)
      CallLogSync.run(context)
    }

    // ── Diagnostics ─────────────────────────────────────────────────────────

    AsyncFunction("previewCard") {
      // Resolves false when the cache is empty or overlay permission is missing. Otherwise it
      // shows the most recent cached caller as a known card.
      val entry = CallerCache.mostRecent(context) ?: return@AsyncFunction false
      if (!CallerOverlay.canDraw(context)) return@AsyncFunction false
      CallerOverlay.show(context, entry.phone, CallerCard.Known(entry))
      return@AsyncFunction true
    }
  }

  /**
   * Returns false below Q, when no RoleManager is available or when the role is unavailable, so
   * callers never need their own version check.
   */
  private fun isRoleHeld(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val roleManager = context.getSystemService(RoleManager::class.java) ?: return false
    return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
      roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
  }

  companion object {
    /**
     * These codes tell the two activity results apart, so they must stay distinct from each other.
     */
    private const val REQUEST_ROLE = 51729
    private const val REQUEST_OVERLAY = 51730
  }
}
