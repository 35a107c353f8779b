package expo.modules.callerid

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CallLog
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Pulls this handset's call history from the CallLog provider and records best-effort "call"
 * activities for calls whose number resolves to a lead.
 *
 * The watermark advances past every call a run reads; when a post fails, it is set just before
 * that call so the call is retried on the next run.
 *
 * Each run reads at most MAX_PER_RUN calls, oldest first. Without a watermark yet, only the last
 * FIRST_RUN_LOOKBACK_MS of the call log is read.
 */
object CallLogSync {
  private const val TAG = "CallLogSync"
  private const val PREFS = "crm-call-log-sync"
  private const val KEY_WATERMARK = "last_call_at"
  private const val KEY_LAST_SYNCED_AT = "last_synced_at"
  // Lookback used when there is no watermark yet.
  private const val FIRST_RUN_LOOKBACK_MS = 24L * 60 * 60 * 1000
  // Bound one run's worst case: at most this many calls read (and the lookups and posts behind them).
  const val MAX_PER_RUN = 40
  // Outgoing calls shorter than this are not recorded.
  private const val MIN_OUTGOING_SECONDS = 5
  private const val POST_TIMEOUT_MS = 20_000
  private const val ONLINE_LOOKUP_TIMEOUT_MS = 8_000L

  /**
   * Serializes run() between the background executor and direct callers such as the periodic
   * worker.
   */
  private val lock = Any()
  // Single background thread so triggered runs execute one at a time.
  private val background = Executors.newSingleThreadExecutor()

  private class Entry(
      val number: String,
      val at: Long,
      val direction: String,
      val durationSeconds: Int,
  )

  fun hasPermission(context: Context): Boolean =
      context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
          PackageManager.PERMISSION_GRANTED

  private fun prefs(context: Context): SharedPreferences =
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * A stored 0 means no sync has completed yet, reported as null.
   */
  fun lastSyncedAt(context: Context): Long? =
      prefs(context).getLong(KEY_LAST_SYNCED_AT, 0).takeIf { it > 0 }

  /** Forget the watermark so the next run starts from the first-run lookback. */
  fun clear(context: Context) {
    // Clears the whole preferences file, so the last-synced time is dropped too.
    prefs(context).edit().clear().apply()
  }

  /** Fire-and-forget on the background thread. Safe to call from any trigger. */
  fun runInBackground(context: Context) {
    val app = context.applicationContext
    // Checked here to avoid queueing work that cannot run; run() checks again under the lock.
    if (!hasPermission(app) || !SessionStore.isSignedIn(app)) return
    // runCatching keeps a failure from escaping the task; a failed post has already stored its
    // retry point.
    background.execute { runCatching { run(app) } }
  }

  /** The number of calls read this run, or null when sync can't run (no permission or signed out). */
  fun run(context: Context): Int? {
    return synchronized(lock) {
      if (!hasPermission(context) || !SessionStore.isSignedIn(context)) return null
      val prefs = prefs(context)
      val stored = prefs.getLong(KEY_WATERMARK, 0)
      // Example: a first run at time T reads calls after T − 86,400,000 ms.
      val since = if (stored > 0) stored else System.currentTimeMillis() - FIRST_RUN_LOOKBACK_MS
      val entries = readSince(context, since)
      // An empty read still counts as a completed sync; the watermark stays put.
      if (entries.isEmpty()) {
        prefs.edit().putLong(KEY_LAST_SYNCED_AT, System.currentTimeMillis()).apply()
        return 0
      }

      // Starting from since means the watermark never moves backwards.
      var watermark = since
      for (entry in entries) {
        // Advanced before the skip checks, so short, unmatched or skipped calls are not read
        // again.
        watermark = max(watermark, entry.at)
        if (entry.direction == "outgoing" && entry.durationSeconds < MIN_OUTGOING_SECONDS) {
          continue
        }
        // Calls that resolve to no lead are dropped, not retried.
        val leadId = resolveLead(context, entry.number) ?: continue
        try {
          post(context, leadId, entry)
        } catch (failure: Exception) {
          Log.w(TAG, "call activity post failed; will retry", failure)
          // Keep the watermark just before the failed call so the next run retries it.
          prefs.edit().putLong(KEY_WATERMARK, min(watermark, entry.at - 1)).apply()
          // Rethrown so the caller sees the failure; the last-synced time is not updated.
          throw failure
        }
      }
      prefs
        .edit()
        .putLong(KEY_WATERMARK, watermark)
        .putLong(KEY_LAST_SYNCED_AT, System.currentTimeMillis())
        .apply()
      // Counts every call read, including skipped ones, so reaching MAX_PER_RUN signals a possible
      // backlog.
      entries.size
    }
  }

  private fun readSince(context: Context, since: Long): List<Entry> {
    val projection = arrayOf(
        CallLog.Calls.NUMBER,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.TYPE,
    )
    val entries = mutableListOf<Entry>()
    context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        "${CallLog.Calls.DATE} > ?",
        arrayOf(since.toString()),
        "${CallLog.Calls.DATE} ASC",
    )?.use { cursor ->
      val numberCol = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
      val dateCol = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
      val durationCol = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
      val typeCol = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
      // Only accepted rows count toward the cap; blank numbers and unlisted call types do not.
      while (cursor.moveToNext() && entries.size < MAX_PER_RUN) {
        val number = cursor.getString(numberCol).orEmpty()
        if (number.isBlank()) continue
        val direction =
            when (cursor.getInt(typeCol)) {
              CallLog.Calls.INCOMING_TYPE -> "incoming"
              CallLog.Calls.OUTGOING_TYPE -> "outgoing"
              // Rejected calls are recorded as missed; any other call type is skipped.
              CallLog.Calls.MISSED_TYPE,
              CallLog.Calls.REJECTED_TYPE -> "missed"
              else -> continue
            }
        entries += Entry(
            number = number,
            at = cursor.getLong(dateCol),
            direction = direction,
            durationSeconds = cursor.getInt(durationCol).coerceAtLeast(0),
        )
      }
    }
    return entries
  }

  private fun resolveLead(context: Context, number: String): Long? {
    // A cached match is used without going online.
    CallerLookup.cached(context, number)?.let { return it.leadId }
    // Best effort: a bounded online lookup; a miss is dropped.
    val matched = CallerLookup.online(context, number, ONLINE_LOOKUP_TIMEOUT_MS) as? CallerLookup.Result.Match
    // Only a match that canOpen yields a lead; anything else is treated as no lead.
    return if (matched?.canOpen == true) matched.caller?.leadId else null
  }

  private fun post(context: Context, leadId: Long, entry: Entry) {
    val body =
        JSONObject()
            .put("type", "call")
            .put("occurredAt", Iso.format(entry.at))
            .put("idempotencyKey", idempotencyKey(entry))
            .put(
                "metadata",
                JSONObject()
                    .put("direction", entry.direction)
                    .put("durationSeconds", entry.durationSeconds)
                    .put("source", "android"),
            )
    // Any exception thrown here is handled by run() as a failed post.
    CrmHttp.authed(
        context,
        "POST",
        "leads/$leadId/activities",
        body.toString(),
        POST_TIMEOUT_MS,
    )
  }

  /**
   * Deterministic per (number, timestamp), so posting the same call again sends the same key.
   */
  private fun idempotencyKey(entry: Entry): String {
    // Digits only, so different formatting of the same number gives the same key;
    // nameUUIDFromBytes makes a name-based (MD5) UUID.
    val raw = "call:${PhoneKeys.digitsOnly(entry.number)}:${entry.at}"
    return UUID.nameUUIDFromBytes(raw.toByteArray(Charsets.UTF_8)).toString()
  }
}
