package expo.modules.callerid

import android.content.ComponentName
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.telecom.Call
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standin.CrmServer
import standin.Telecom

@RunWith(RobolectricTestRunner::class)
class CallerIdTest {
  private val host = TestHost()
  private val app = host.app
  private val crm = host.crm
  private val ravi = crm.addUser("Ravi Kumar", "ravi@example.com")
  private val telecom = Telecom()

  init {
    crm.addLead(
      CrmServer.Lead(
        1, "Meera Iyer", "+91 98765 43210", host.counsellor, fatherPhone = "+91 90000 11111",
        stageName = "Counselling", stageColor = "#2563EB", priority = "high", targetCourse = "MBA", intake = "Fall 2027",
        lastContactedAt = System.currentTimeMillis() - 3 * 86_400_000L - 60_000,
      ),
    )
    crm.addLead(CrmServer.Lead(2, "Kabir Shah", "+91 91234 56789", ravi))
    host.allowOverlay()
    host.signIn()
  }

  @After fun tearDown() = host.close()

  /** Telecom binds the screening service and hands it the call, as it does when the phone rings. */
  private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) =
    telecom.screen(Robolectric.buildService(CrmCallScreeningService::class.java).create().get(), number, direction)

  /** Screens the call and waits for its new card to settle on the CRM's answer. */
  private fun screenAndSettle(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) {
    val before = host.card()
    screen(number, direction)
    host.idleUntil { host.card().let { it != null && it !== before } && text(R.id.callerid_overlay_meta) != app.getString(R.string.callerid_overlay_checking) }
  }

  private fun text(id: Int) = host.cardText(id)

  private fun click(id: Int) {
    host.card()!!.findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun touch(action: Int, x: Float, y: Float) =
    host.card()!!.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

  private fun position() = (host.card()!!.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

  @Test
  fun aRingingLeadShowsCheckingThenTheLeadsCard() {
    screen("098765-43210")
    val looper = shadowOf(Looper.getMainLooper())
    while (host.card() == null) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() // one message at a time
    assertEquals(listOf("call-098765-43210"), telecom.answered)
    assertEquals("Dormeza · Incoming call", text(R.id.callerid_overlay_label))
    assertEquals("Checking the CRM…", text(R.id.callerid_overlay_meta))
    assertEquals("Checking…", text(R.id.callerid_overlay_open))

    host.idleUntil { text(R.id.callerid_overlay_name) == "Meera Iyer" }
    assertEquals("MI", text(R.id.callerid_overlay_avatar))
    assertEquals("Counselling", text(R.id.callerid_overlay_stage))
    assertEquals("MBA  ·  Fall 2027  ·  High priority", text(R.id.callerid_overlay_meta))
    assertEquals("Last spoke 3 days ago · Asha Rao", text(R.id.callerid_overlay_counsellor))
    assertEquals("Open lead", text(R.id.callerid_overlay_open))
  }

  @Test
  fun theCardShowsWhatTheCrmAnswers() {
    screenAndSettle("+91 90000 11111")
    assertEquals("Father of Meera Iyer", text(R.id.callerid_overlay_name))

    screenAndSettle("+91 91234 56789")
    assertEquals("Ravi Kumar's lead", text(R.id.callerid_overlay_counsellor))
    assertNull(text(R.id.callerid_overlay_open))

    screenAndSettle("+91 99999 00000", Call.Details.DIRECTION_OUTGOING)
    assertEquals("Dormeza · Outgoing call", text(R.id.callerid_overlay_label))
    assertEquals("Not in the CRM", text(R.id.callerid_overlay_meta))
    assertEquals("Check again", text(R.id.callerid_overlay_open))
  }

  @Test
  fun aCrmThatIsDownGivesTheCachedCallerElseUnchecked() {
    screenAndSettle("+91 98765 43210")
    crm.down = true
    screenAndSettle("98765 43210")
    assertEquals("Meera Iyer", text(R.id.callerid_overlay_name))

    screenAndSettle("+91 99999 00000")
    assertEquals("Couldn't reach the CRM", text(R.id.callerid_overlay_meta))
    assertEquals("Check now", text(R.id.callerid_overlay_open))
  }

  @Test
  fun withoutOnlineLookupOnlyACachedCallerShows() {
    screenAndSettle("+91 98765 43210")
    CallerOverlay.dismiss()
    host.module.call("setOnlineLookupEnabled", false)
    crm.down = true
    screenAndSettle("+91 98765 43210")
    assertEquals("Meera Iyer", text(R.id.callerid_overlay_name))

    CallerOverlay.dismiss()
    screen("+91 99999 00000")
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(host.card())
  }

  @Test
  fun theCardsButtonsRetryOpenTheLeadAndDismiss() {
    screenAndSettle("+91 98765 43210")
    click(R.id.callerid_overlay_open)
    assertEquals(ComponentName(app, "com.dormeza.app.MainActivity"), shadowOf(app).nextStartedActivity.component)
    assertNull(host.card())

    screenAndSettle("+91 93333 44444")
    crm.addLead(CrmServer.Lead(3, "Nisha Rao", "+91 93333 44444", host.counsellor))
    click(R.id.callerid_overlay_open)
    host.idleUntil { text(R.id.callerid_overlay_name) == "Nisha Rao" }

    host.module.call("setLeadUrlPrefix", "dormeza://leads/")
    click(R.id.callerid_overlay_open)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Uri.parse("dormeza://leads/3"), opened.data)
    assertEquals(app.packageName, opened.`package`)
    assertNull(host.card())

    screenAndSettle("+91 98765 43210")
    click(R.id.callerid_overlay_dismiss)
    assertNull(host.card())
  }

  @Test
  fun aDraggedCardIsRememberedUntilResetOverlayPosition() {
    screenAndSettle("+91 98765 43210")
    val start = position()
    touch(MotionEvent.ACTION_DOWN, 100f, 100f)
    touch(MotionEvent.ACTION_MOVE, 160f, 400f)
    touch(MotionEvent.ACTION_UP, 160f, 400f)
    assertEquals(start.first + 60 to start.second + 300, position())

    CallerOverlay.dismiss()
    screenAndSettle("+91 98765 43210")
    assertEquals(start.first + 60 to start.second + 300, position())

    CallerOverlay.dismiss()
    host.module.call("resetOverlayPosition")
    screenAndSettle("+91 98765 43210")
    assertEquals(start, position())
  }

  @Test
  fun theCardGoesWhenTheCallEndsOrAnOutgoingCallNeverStarts() {
    val audio = app.getSystemService(AudioManager::class.java)
    screenAndSettle("+91 98765 43210")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    assertNotNull(host.card())
    audio.mode = AudioManager.MODE_RINGTONE
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    audio.mode = AudioManager.MODE_NORMAL
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertNull(host.card())

    screenAndSettle("+91 98765 43210", Call.Details.DIRECTION_OUTGOING)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    assertNotNull(host.card())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertNull(host.card())

    screenAndSettle("+91 98765 43210", Call.Details.DIRECTION_OUTGOING)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    screenAndSettle("+91 91234 56789") // replaces the outgoing card before it gave up
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
    assertNotNull(host.card())
  }

  @Test
  fun matchesAreCachedSealedUnderEachCandidateForThisBindingAlone() {
    screenAndSettle("+91 98765 43210")
    val sealed = File(app.noBackupFilesDir, "callerid-cache.bin").readBytes()
    assertFalse(String(sealed, Charsets.ISO_8859_1).contains("Meera"))
    assertEquals("Meera Iyer", CallerLookup.cached(app, "919876543210")?.name)
    assertEquals("Meera Iyer", CallerLookup.cached(app, "098765-43210")?.name)

    host.async("switchOrganization", 1.0) // the same team, a new token generation
    assertNull(CallerLookup.cached(app, "+91 98765 43210"))
    CallerOverlay.dismiss()
    screenAndSettle("+91 98765 43210")
    host.signIn(ravi)
    assertNull(CallerLookup.cached(app, "+91 98765 43210"))
  }

  @Test
  fun anExpiredAccessTokenIsRefreshedAndTheLookupRetriedOnce() {
    val before = SessionStore.get(app)!!
    crm.expireAccessTokens(host.counsellor)
    assertTrue(CallerLookup.online(app, "+91 98765 43210", 5_000) is CallerLookup.Result.Match)
    assertTrue(crm.isRevoked(before.refreshToken))
    assertEquals(CallerCache.owner(app), CallerCachePolicy.binding(1, before.refreshToken))
  }

  @Test
  fun theCacheIsEvictedByANoMatchWipedByA403AndEmptyWhenUnreadable() {
    CallerCache.put(app, PhoneKeys.lookupCandidates("+91 99999 00000"), SessionJobsTest.caller(9), CallerCache.owner(app))
    assertEquals(CallerLookup.Result.Absent, CallerLookup.online(app, "+91 99999 00000", 5_000))
    assertNull(CallerLookup.cached(app, "+91 99999 00000"))

    screenAndSettle("+91 98765 43210")
    crm.denyCallerLookups(host.counsellor)
    assertEquals(CallerLookup.Result.Unchecked, CallerLookup.online(app, "+91 91234 56789", 5_000))
    assertNull(CallerLookup.cached(app, "+91 98765 43210"))

    CallerOverlay.dismiss()
    screenAndSettle("+91 98765 43210")
    File(app.noBackupFilesDir, "callerid-cache.bin").writeBytes(ByteArray(64) { 7 })
    CallerCache::class.java.getDeclaredField("entries").apply { isAccessible = true }.set(null, null)
    assertNull(CallerLookup.cached(app, "+91 98765 43210"))
  }

  @Test
  fun cachedRecordsAreReadableOnlyUnderTheirBindingWithinTheTtl() {
    val now = 1_000_000L
    assertTrue(CallerCachePolicy.mayRead("1:2", now + CallerCachePolicy.TTL_MS, "1:2", now))
    assertFalse(CallerCachePolicy.mayRead("1:2", now, "1:2", now))
    assertFalse(CallerCachePolicy.mayRead("1:2", now + CallerCachePolicy.TTL_MS + 1, "1:2", now))
    assertFalse(CallerCachePolicy.mayRead("1:2", now + 1, "1:3", now))
    assertEquals("5:12", CallerCachePolicy.binding(5, "o12.abc"))
    assertNull(CallerCachePolicy.binding(5, "plain-token"))
    assertEquals(listOf("919876543210", "9876543210"), PhoneKeys.lookupCandidates("+91 98765-43210"))
    assertEquals(emptyList<String>(), PhoneKeys.lookupCandidates("unknown"))
  }

  @Test
  fun previewCardShowsTheMostRecentCachedCaller() {
    assertEquals(false, host.async("previewCard"))
    screenAndSettle("+91 98765 43210")
    CallerOverlay.dismiss()
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, host.async("previewCard"))

    host.allowOverlay()
    assertEquals(true, host.async("previewCard"))
    host.idleUntil { host.card() != null }
    assertEquals("Meera Iyer", text(R.id.callerid_overlay_name))
  }
}
