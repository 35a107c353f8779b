package expo.modules.callerid

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.AndroidKeyStoreStandIn
import standin.CrmServer

/**
 * The host's side in the tests: what Android does at process start, Expo creating the module,
 * the JS app calling it, and the CRM stand-in with a counsellor signed up.
 */
class TestHost : AutoCloseable {
  val app: Application = RuntimeEnvironment.getApplication()
  val crm = CrmServer()
  val counsellor = crm.addUser("Asha Rao", "asha@example.com")
  val appContext = AppContext(app)
  val module: ModuleHolder
  val events = mutableListOf<Map<String, Any?>?>()

  init {
    resetProcessState()
    AndroidKeyStoreStandIn.install()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dormeza.app.androidx-startup")
    module = appContext.createModule(CallerIdModule())
    module.addListener("onSessionChange") { events += it }
    module.call("setBaseUrl", crm.url)
  }

  /** Signs [user] in at the CRM and hands the session to saveSession, as the sign-in screen does. */
  fun signIn(user: CrmServer.User = counsellor): Map<String, Any?> =
    crm.signIn(user).also { module.callAsync("saveSession", it).result() }

  fun async(name: String, vararg args: Any?): Any? = module.callAsync(name, *args).result()

  fun grant(vararg permissions: String = arrayOf(Manifest.permission.READ_CALL_LOG)) =
    shadowOf(app).grantPermissions(*permissions)

  fun allowOverlay() = ShadowSettings.setCanDrawOverlays(true)

  fun workInfos() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("callerid-call-log-sync").get()

  /** The caller card that CallerOverlay added to the window manager, if any. */
  fun card(): View? =
    (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.lastOrNull()

  fun cardText(id: Int): String? = card()?.findViewById<android.widget.TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

  /** Runs the main looper until [done] holds, while background threads do their work. */
  fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      check(System.currentTimeMillis() < end) { "timed out waiting" }
      Thread.sleep(20)
    }
  }

  override fun close() {
    appContext.onDestroy()
    CallerOverlay.dismiss()
    crm.close()
  }

  /** Static state outlives a test in one sandbox; a new process would start without it. */
  private fun resetProcessState() {
    WorkManagerImpl.setDelegate(null)
    setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
    setStatic(AppInitializer::class.java, "sInstance", null)
    setStatic(SessionStore::class.java, "prefs", null)
    setStatic(CallerCache::class.java, "entries", null)
    SessionStore.onChange = null
    CallerOverlay.dismiss()
  }

  private fun setStatic(type: Class<*>, name: String, value: Any?) =
    type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
