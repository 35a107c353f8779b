package expo.modules.callerid

import android.provider.CallLog
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.JsRejection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.CallLogProvider
import standin.CrmServer

@RunWith(RobolectricTestRunner::class)
class CallLogSyncTest {
  private val host = TestHost()
  private val app = host.app
  private val crm = host.crm
  private val now = System.currentTimeMillis()

  init {
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    crm.addLead(CrmServer.Lead(1, "Meera Iyer", "+91 98765 43210", host.counsellor))
    crm.addLead(CrmServer.Lead(2, "Kabir Shah", "+91 91234 56789", crm.addUser("Ravi Kumar", "ravi@example.com")))
    host.grant()
  }

  @After fun tearDown() = host.close()

  private fun call(number: String, minutesAgo: Long, seconds: Int = 60, type: Int = CallLog.Calls.INCOMING_TYPE): Long {
    val at = now - minutesAgo * 60_000
    app.contentResolver.insert(CallLog.Calls.CONTENT_URI, CallLogProvider.values(number, at, seconds, type))
    return at
  }

  private fun sync() = host.async("syncCallLog")

  /** Runs the worker once through WorkManager and gives the state it leaves. */
  private fun runWorker(): WorkInfo {
    val request = OneTimeWorkRequest.from(CallLogSyncWorker::class.java)
    val wm = WorkManager.getInstance(app)
    wm.enqueue(request).result.get()
    lateinit var info: WorkInfo
    host.idleUntil { wm.getWorkInfoById(request.id).get()!!.also { info = it }.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
    return info
  }

  @Test
  fun syncCallLogPostsEachCallOfALeadOnceAsACallActivity() {
    host.signIn()
    val at = call("098765-43210", minutesAgo = 30, seconds = 95)
    assertNull(host.async("getStatus").let { (it as Map<*, *>)["lastCallLogSyncAt"] })

    assertEquals(1, sync())
    val posted = crm.activities().single()
    assertEquals(1L, posted.leadId)
    assertEquals("call", posted.type)
    assertEquals(Iso.format(at), posted.occurredAt)
    assertTrue(posted.occurredAt, Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""").matches(posted.occurredAt))
    assertEquals(at, Iso.parse(posted.occurredAt))
    assertEquals("incoming", posted.metadata!!.getString("direction"))
    assertEquals(95, posted.metadata!!.getInt("durationSeconds"))
    assertEquals("android", posted.metadata!!.getString("source"))
    assertEquals(WorkInfo.State.ENQUEUED, host.workInfos().single().state)

    assertEquals(0, sync())
    assertEquals(1, crm.activities().size)
    val syncedAt = (host.async("getStatus") as Map<*, *>)["lastCallLogSyncAt"] as Double
    assertTrue(syncedAt >= now && syncedAt <= System.currentTimeMillis())
  }

  @Test
  fun syncReadsNewCallsOldestFirstAndPostsOnlyThoseOfLeadsThatMayBeOpened() {
    host.signIn()
    call("+91 98765 43210", minutesAgo = 25 * 60) // before the first run's 24 hours
    val missed = call("+91 98765 43210", minutesAgo = 50, seconds = 0, type = CallLog.Calls.MISSED_TYPE)
    call("+91 98765 43210", minutesAgo = 40, seconds = 3, type = CallLog.Calls.OUTGOING_TYPE)
    call("+91 99999 00000", minutesAgo = 30)
    call("+91 91234 56789", minutesAgo = 20)
    val outgoing = call("+91 98765 43210", minutesAgo = 10, seconds = 5, type = CallLog.Calls.OUTGOING_TYPE)

    assertEquals(5, sync())
    assertEquals(listOf(Iso.format(missed) to "missed", Iso.format(outgoing) to "outgoing"),
      crm.activities().map { it.occurredAt to it.metadata!!.getString("direction") })
  }

  @Test
  fun aFailedPostRejectsAndTheNextRunPostsIt() {
    host.signIn()
    call("+91 98765 43210", minutesAgo = 30)
    assertEquals(1, sync())
    call("+91 98765 43210", minutesAgo = 20)
    call("+91 98765 43210", minutesAgo = 10)
    crm.down = true
    assertThrows(JsRejection::class.java) { sync() }

    crm.down = false
    assertEquals(2, sync())
    assertEquals(3, crm.activities().size)
  }

  @Test
  fun oneRunReadsAtMostFortyCallsAndNothingWithoutPermissionOrSession() {
    assertNull(sync())
    host.signIn()
    repeat(45) { call("+91 98765 43210", minutesAgo = 100L - it) }
    assertEquals(CallLogSync.MAX_PER_RUN, sync())
    assertEquals(5, sync())
    assertEquals(45, crm.activities().size)

    org.robolectric.Shadows.shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALL_LOG)
    assertNull(sync())
  }

  @Test
  fun theForegroundSignalSyncsInTheBackground() {
    host.signIn()
    call("+91 98765 43210", minutesAgo = 5)
    host.appContext.onHostResume()
    host.idleUntil { crm.activities().isNotEmpty() }
  }

  @Test
  fun theWorkerIsScheduledAsUniquePeriodicWorkAndCancelled() {
    val wm = WorkManager.getInstance(app)
    wm.enqueueUniqueWork("call-log-sync", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(CallLogSyncWorker::class.java)).result.get()
    CallLogSyncWorker.schedule(app)
    CallLogSyncWorker.schedule(app)

    val info = host.workInfos().single()
    val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
    val spec = CompletableFuture.supplyAsync { dao.getWorkSpec(info.id.toString())!! }.get() // Room refuses the main thread
    assertEquals(TimeUnit.HOURS.toMillis(2), spec.intervalDuration)
    assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
    assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy)
    assertEquals(TimeUnit.MINUTES.toMillis(5), spec.backoffDelayDuration)
    host.idleUntil { wm.getWorkInfosForUniqueWork("call-log-sync").get().single().state == WorkInfo.State.CANCELLED }

    CallLogSyncWorker.cancel(app)
    host.idleUntil { host.workInfos().single().state == WorkInfo.State.CANCELLED }
  }

  @Test
  fun theWorkerSucceedsWithNothingToDoAndRetriesAFullRunOrAFailure() {
    assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state) // nobody signed in
    host.signIn()
    assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)

    repeat(41) { call("+91 99999 00000", minutesAgo = 100L - it) }
    assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)

    call("+91 98765 43210", minutesAgo = 1)
    crm.down = true
    CallerCache.put(app, PhoneKeys.lookupCandidates("+91 98765 43210"), SessionJobsTest.caller(1), CallerCache.owner(app))
    assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
  }
}
