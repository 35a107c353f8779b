package expo.modules.callerid

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.dormeza.app.MainActivity
import expo.modules.kotlin.JsPromise
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import standin.CrmServer

@RunWith(RobolectricTestRunner::class)
class SettingsStatusTest {
  private val host = TestHost()
  private val app = host.app
  /**
   * The call-screening role starts neither available nor held; tests add it when they need it.
   */
  private val roles = shadowOf(app.getSystemService(RoleManager::class.java))

  @After fun tearDown() = host.close()

  private fun appInfo() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.dormeza.app"))

  /**
   * Only action, data and component are compared, not extras or flags. nextStartedActivity takes
   * the oldest launch off the shadow's queue, so each call consumes exactly one start.
   */
  private fun assertStarted(expected: Intent) = shadowOf(app).nextStartedActivity.let {
    assertEquals(expected.action, it.action)
    assertEquals(expected.data, it.data)
    assertEquals(expected.component, it.component)
  }

  /** The JS app's activity, in front. */
  private fun activity(): Activity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { host.appContext.currentActivity = it }

  @Test
  fun configurationIsStoredForTheJobsThatReadIt() {
    host.crm.addLead(CrmServer.Lead(1, "Meera Iyer", "+91 98765 43210", host.counsellor))
    host.signIn()
    // The trailing slash is dropped: apiBaseUrl reads back crm.url without it.
    host.module.call("setBaseUrl", host.crm.url + "/")
    assertEquals(host.crm.url, CallerSettings.apiBaseUrl(app))
    // A Match for the seeded lead shows that the lookup reads the same base URL the module stored.
    assertTrue(CallerLookup.online(app, "+91 98765 43210", 5_000) is CallerLookup.Result.Match)

    host.module.call("setLeadUrlPrefix", "dormeza://leads/")
    assertEquals("dormeza://leads/", CallerSettings.leadUrlPrefix(app))
    host.module.call("setOnlineLookupEnabled", false)
    assertFalse(CallerLookup.canCheckOnline(app))
    CallerSettings.saveOverlayPosition(app, 10, 20)
    assertEquals(10 to 20, CallerSettings.overlayPosition(app))
    host.module.call("resetOverlayPosition")
    assertNull(CallerSettings.overlayPosition(app))
  }

  @Test
  fun getStatusReportsTheRealState() {
    ShadowBuild.setManufacturer("Xiaomi")
    ShadowBuild.setModel("23049PCD8G")
    fun status() = host.async("getStatus") as Map<*, *>
    // deviceLabel joins manufacturer and model with a space, then adds " · Android" and the
    // release. Before any role, permission or sign-in, every flag is false except
    // screeningSupported, onlineLookupEnabled and hasKnownAutoStartScreen.
    assertEquals(
      mapOf(
        "screeningSupported" to true, "screeningRoleHeld" to false, "canDrawOverlays" to false,
        "callLogGranted" to false, "onlineLookupEnabled" to true, "signedIn" to false,
        "hasKnownAutoStartScreen" to true, "deviceLabel" to "Xiaomi 23049PCD8G · Android 15", "lastCallLogSyncAt" to null,
      ),
      status(),
    )
    roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    host.allowOverlay()
    host.grant()
    host.signIn()
    // Switching the manufacturer turns hasKnownAutoStartScreen false on the next call, so the flag
    // is worked out per call and not cached.
    ShadowBuild.setManufacturer("Google")
    val now = status()
    assertEquals(listOf(true, true, true, true, false), listOf("screeningRoleHeld", "canDrawOverlays", "callLogGranted", "signedIn", "hasKnownAutoStartScreen").map { now[it] })
  }

  @Test
  fun requestScreeningRoleAsksTheSystemAndSettlesFromTheActivityResult() {
    // With the role not available, the promise resolves false at once and no activity is needed.
    assertEquals(false, host.async("requestScreeningRole"))
    roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    val activity = activity()
    val first = host.module.callAsync("requestScreeningRole")
    val second = host.module.callAsync("requestScreeningRole")
    // A second request settles the first with false, so only the latest promise waits for the
    // system's answer.
    assertEquals(false, first.result())
    assertFalse(second.isSettled)
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)

    roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    // The promise resolves from whether the role is held once the result arrives, here true.
    host.appContext.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, second.result())
    // Once the role is held, the call resolves true at once.
    assertEquals(true, host.async("requestScreeningRole"))
  }

  @Test
  fun requestOverlayPermissionOpensTheSystemScreenUnlessHeld() {
    val activity = activity()
    val pending: JsPromise = host.module.callAsync("requestOverlayPermission")
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
    assertEquals(Uri.parse("package:com.dormeza.app"), request.intent.data)

    ShadowSettings.setCanDrawOverlays(true)
    // A result carrying a different request code leaves the promise pending, even though the
    // overlay is already allowed.
    host.appContext.onActivityResult(activity, 1, Activity.RESULT_OK, null)
    assertFalse(pending.isSettled)
    host.appContext.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null)
    assertEquals(true, pending.result())
    assertEquals(true, host.async("requestOverlayPermission"))
  }

  @Test
  fun openAutoStartSettingsOpensAKnownOemScreenElseAppInfo() {
    // With no known auto-start activity installed, the call returns false and falls back to the
    // app's details screen.
    assertEquals(false, host.module.call("openAutoStartSettings"))
    assertStarted(appInfo())

    val huawei = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(huawei)
    // Once the package manager knows the activity, the call returns true and starts it by its
    // explicit component.
    assertEquals(true, host.module.call("openAutoStartSettings"))
    assertStarted(Intent().setComponent(huawei))
  }

  @Test
  fun openBatteryOptimizationSettingsFallsBackToAppInfo() {
    host.module.call("openBatteryOptimizationSettings")
    // Without activity checking, the shadow accepts any intent, so the battery-optimization list
    // is started.
    assertStarted(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    // checkActivities(true) makes startActivity throw for intents nothing resolves. Only app info
    // is resolvable here, so the module falls back to it.
    shadowOf(app).checkActivities(true)
    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppInfo" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(appInfo(), settings)
    host.module.call("openBatteryOptimizationSettings")
    assertStarted(appInfo())
  }

  @Test
  fun openAppSettingsOpensAppInfo() {
    host.module.call("openAppSettings")
    assertStarted(appInfo())
  }

  @Test
  fun updateFileProviderHandsADownloadedUpdateToAnotherApp() {
    val update = File(app.cacheDir, "dormeza-1.2.0.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4, 42)) }
    // The authority serves cache files under the path segment "updates". The assertions check both
    // the content URI shape and that the content resolver returns the file's exact bytes.
    val uri = FileProvider.getUriForFile(app, "com.dormeza.app.updates", update)
    assertEquals("content://com.dormeza.app.updates/updates/dormeza-1.2.0.apk", uri.toString())
    assertArrayEquals(update.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
  }
}
