package expo.modules.callerid

import androidx.work.WorkInfo
import expo.modules.kotlin.JsRejection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
  private val host = TestHost()
  private val app = host.app

  @After fun tearDown() = host.close()

  private fun session() = host.async("getSession") as Map<*, *>?

  /** A cached caller and a completed call-log sync, which a change of user or team must wipe. */
  private fun fillCaches() {
    CallerCache.put(app, listOf("9876543210"), caller(), CallerCache.owner(app))
    host.grant()
    CallLogSync.run(app)
    assertNotNull(CallerCache.find(app, "9876543210"))
    assertNotNull(CallLogSync.lastSyncedAt(app))
  }

  private fun assertCachesWiped() {
    assertNull(CallerCache.find(app, "9876543210"))
    assertNull(CallLogSync.lastSyncedAt(app))
  }

  @Test
  fun saveSessionStoresWhatGetSessionGivesBackAndSchedulesTheSync() {
    val signedIn = host.crm.signIn(host.counsellor) + ("permissions" to listOf("leads.read"))
    host.async("saveSession", signedIn)

    val stored = session()!!
    assertEquals(signedIn["accessToken"], stored["accessToken"])
    assertEquals(signedIn["refreshToken"], stored["refreshToken"])
    assertEquals(signedIn["accessTokenExpiresAt"], stored["accessTokenExpiresAt"])
    assertEquals(mapOf("id" to 1.0, "name" to "Asha Rao", "email" to "asha@example.com", "role" to "counsellor"), stored["user"])
    assertEquals(listOf("leads.read"), stored["permissions"])
    assertEquals(WorkInfo.State.ENQUEUED, host.workInfos().single().state)
  }

  @Test
  fun saveSessionWipesCachesOnlyOnARealUserChangeAndHonoursTheExpectedToken() {
    host.signIn()
    fillCaches()
    host.signIn() // the same user again
    assertNotNull(CallLogSync.lastSyncedAt(app))

    host.signIn(host.crm.addUser("Ravi Kumar", "ravi@example.com"))
    assertCachesWiped()

    val stored = session()!!["refreshToken"]
    val stale = host.crm.signIn(host.counsellor) + ("expectedRefreshToken" to "o9.not-the-stored-one")
    assertThrows(JsRejection::class.java) { host.async("saveSession", stale) }
    assertEquals(stored, session()!!["refreshToken"])
  }

  @Test
  fun onSessionChangeReportsRefreshesAndSignOutUntilTheModuleIsDestroyed() {
    host.signIn()
    val refreshed = host.async("refreshSession", null)
    host.async("logoutSession", null)
    assertEquals(listOf(mapOf("session" to refreshed), mapOf("session" to null)), host.events)

    host.appContext.onDestroy()
    host.signIn()
    host.async("refreshSession", null)
    assertEquals(2, host.events.size)
  }

  @Test
  fun refreshSessionRotatesTheTokensWithTheCrm() {
    val signedIn = host.signIn()
    val refreshed = host.async("refreshSession", null) as Map<*, *>

    assertNotEquals(signedIn["refreshToken"], refreshed["refreshToken"])
    assertTrue(host.crm.isRevoked(signedIn["refreshToken"] as String))
    assertEquals(refreshed, session())
    assertTrue((refreshed["accessTokenExpiresAt"] as Double) > System.currentTimeMillis() + 3_000_000)
  }

  @Test
  fun refreshSessionClearsOn401AndKeepsTheSessionOnOtherFailures() {
    val old = host.signIn()
    host.async("refreshSession", null)
    host.async("saveSession", old) // a revoked refresh token
    assertNull(host.async("refreshSession", null))
    assertNull(session())

    host.signIn()
    val before = session()
    host.crm.down = true
    assertThrows(JsRejection::class.java) { host.async("refreshSession", null) }
    assertEquals(before, session())
  }

  @Test
  fun switchOrganizationStartsATeamScopedSessionAndDropsTheOldTeamsData() {
    host.async("saveSession", host.crm.signIn(host.counsellor) + ("permissions" to listOf("leads.read")))
    fillCaches()
    val switched = host.async("switchOrganization", 2.0) as Map<*, *>

    assertEquals(switched, session())
    assertNull(switched["permissions"])
    assertNotEquals(CallerCachePolicy.binding(1, "o1.x"), CallerCache.owner(app))
    assertCachesWiped()

    host.async("clearSession")
    val rejected = assertThrows(JsRejection::class.java) { host.async("switchOrganization", 2.0) }
    assertEquals("Your session has expired. Please sign in again.", rejected.message)
  }

  @Test
  fun logoutSessionRevokesAtTheCrmAndAlwaysWipesLocally() {
    val signedIn = host.signIn()
    host.async("logoutSession", "device-7")
    assertEquals(listOf(signedIn["refreshToken"] to "device-7"), host.crm.logouts())
    assertTrue(host.crm.isRevoked(signedIn["refreshToken"] as String))
    assertNull(session())

    host.signIn()
    fillCaches()
    host.crm.down = true
    assertThrows(JsRejection::class.java) { host.async("logoutSession", null) }
    assertNull(session())
    assertCachesWiped()
    assertNull(CallerSettings.lastUserId(app))
    assertTrue(host.workInfos().all { it.state == WorkInfo.State.CANCELLED })
    assertEquals(null, host.events.last()!!["session"])
  }

  @Test
  fun clearSessionClearEverythingAndDeviceId() {
    val id = host.async("deviceId") as String
    assertEquals(id, host.async("deviceId"))

    host.signIn()
    fillCaches()
    host.async("clearSession")
    assertFalse(SessionStore.isSignedIn(app))
    assertCachesWiped()

    host.signIn()
    host.async("clearEverything")
    assertNull(session())
    assertNull(CallerSettings.lastUserId(app))
    assertEquals(id, host.async("deviceId"))
  }

  companion object {
    fun caller(leadId: Long = 7) =
      Caller(leadId, "Meera Iyer", "+91 98765 43210", "primary", null, null, null, null, null, null, null, null, 0)
  }
}
