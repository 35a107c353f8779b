// The README's start example (no test): the app started under Robolectric with the CRM stand-in,
// driven as its JS would drive it. It does the hosts' part and no more, and prints a short log.
// Run it with `mvn -q -Pstart process-test-classes`.
package example

import android.Manifest
import android.provider.CallLog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.dormeza.app.MainActivity
import expo.modules.callerid.CallerIdModule
import expo.modules.callerid.CrmCallScreeningService
import expo.modules.callerid.R
import expo.modules.kotlin.AppContext
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.AndroidKeyStoreStandIn
import standin.CallLogProvider
import standin.CrmServer
import standin.Telecom

@RunWith(RobolectricTestRunner::class)
class StartExample {
  private fun log(line: String) = println("[start] $line")

  @Test
  fun start() = CrmServer().use { crm ->
    val now = System.currentTimeMillis()
    val asha = crm.addUser("Asha Rao", "asha@example.com")
    crm.addLead(
      CrmServer.Lead(
        1, "Meera Iyer", "+91 98765 43210", asha, stageName = "Counselling", stageColor = "#2563EB",
        priority = "high", targetCourse = "MBA", intake = "Fall 2027", lastContactedAt = now - 2 * 86_400_000L,
      ),
    )
    crm.addLead(CrmServer.Lead(2, "Kabir Shah", "+91 91234 56789", asha, stageName = "Applied", stageColor = "#16A34A"))
    crm.addLead(CrmServer.Lead(3, "Nisha Rao", "+91 93333 44444", asha, stageName = "New", stageColor = "#D97706"))
    AndroidKeyStoreStandIn.install()
    log("CRM stand-in at ${crm.url} with counsellor ${asha.name} and 3 leads; keystore stand-in installed")

    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dormeza.app.androidx-startup")
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    log("${app.javaClass.simpleName} started; ${activity.javaClass.simpleName} resumed, showing \"${activity.reactActivityDelegate.mainComponentName}\"")

    val expo = AppContext(app).apply { currentActivity = activity }
    val callerId = expo.createModule(CallerIdModule())
    callerId.call("setBaseUrl", crm.url)
    log("setBaseUrl(${crm.url})")
    callerId.callAsync("saveSession", crm.signIn(asha)).result()
    log("saveSession: signed in as ${asha.name}")
    log("getStatus: ${callerId.callAsync("getStatus").result()}")

    ShadowSettings.setCanDrawOverlays(true)
    val telecom = Telecom()
    telecom.screen(Robolectric.buildService(CrmCallScreeningService::class.java).create().get(), "098765 43210")
    val windows = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
    fun shown(id: Int) = windows.views.lastOrNull()?.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text
    val end = now + 10_000
    while (shown(R.id.callerid_overlay_name) != "Meera Iyer" && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper()
      Thread.sleep(20)
    }
    log("incoming call from 098765 43210 screened (${telecom.answered.size} let through); the card shows:")
    listOf(
      R.id.callerid_overlay_label, R.id.callerid_overlay_avatar, R.id.callerid_overlay_name, R.id.callerid_overlay_stage,
      R.id.callerid_overlay_meta, R.id.callerid_overlay_counsellor, R.id.callerid_overlay_open,
    ).forEach { id -> shown(id)?.let { log("  | $it") } }

    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
    app.contentResolver.insert(CallLog.Calls.CONTENT_URI, CallLogProvider.values("098765 43210", now - 5 * 60_000, 95))
    log("syncCallLog: ${callerId.callAsync("syncCallLog").result()} call(s) read")
    crm.activities().forEach { log("CRM recorded on lead ${it.leadId}: ${it.type} at ${it.occurredAt} ${it.metadata}") }
    expo.onDestroy()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(StartExample::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
