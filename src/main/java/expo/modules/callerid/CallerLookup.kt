package expo.modules.callerid

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Resolves an incoming phone number to an owner-scoped CRM Caller.
 *
 * The lookup has a synchronous cached path and a bounded online path.
 */
internal object CallerLookup {
  private const val TAG = "CallerLookup"
  private val io = Executors.newCachedThreadPool()

  sealed interface Result {
    data class Match(val caller: Caller, val canOpen: Boolean = true) : Result
    data object Absent : Result
    data object Unchecked : Result
  }

  /** True when a signed-in user has opted into CRM lookup and configured an API. */
  fun canCheckOnline(context: Context): Boolean =
    CallerSettings.isOnlineLookupEnabled(context) &&
      CallerSettings.apiBaseUrl(context) != null &&
      SessionStore.isSignedIn(context)

  /** Cache-only answer. */
  fun cached(context: Context, number: String): Caller? =
    CallerCache.find(context, number)

  /**
   * Ask the `caller-lookup` endpoint. Returns Unchecked when online lookup is not
   * possible or the lookup fails or does not finish within the timeout.
   */
  fun online(context: Context, number: String, timeoutMs: Long): Result {
    if (!canCheckOnline(context)) return Result.Unchecked

    val startedNs = System.nanoTime()
    val task = io.submit(Callable<Result> { ask(context, number, timeoutMs.toInt()) })
    val result = runCatching {
      task.get(timeoutMs, TimeUnit.MILLISECONDS)
    }.getOrElse { error ->
      task.cancel(true)
      Log.d(TAG, "lookup for ${redact(number)} did not resolve: ${error.javaClass.simpleName}")
      Result.Unchecked
    }
    // Uses nanoTime because it is monotonic.
    val elapsedMs = (System.nanoTime() - startedNs) / 1_000_000
    Log.d(TAG, "lookup for ${redact(number)} settled in ${elapsedMs}ms")
    return result
  }

  private fun ask(context: Context, number: String, timeoutMs: Int): Result {
    // With no cache owner, no request is made and the answer is Absent.
    val expectedOwner = CallerCache.owner(context) ?: return Result.Absent
    val encoded = URLEncoder.encode(number, "UTF-8")
    val body = CrmHttp.authed(context, "GET", "caller-lookup?phone=$encoded", null, timeoutMs)
    // Discard the answer if the cache owner changed while the request was running.
    if (CallerCache.owner(context) != expectedOwner) return Result.Unchecked

    // An explicit no-match evicts any cached entry so a stale hit cannot answer later.
    val match = JSONObject(body).optJSONObject("match") ?: run {
      CallerCache.remove(context, number)
      return Result.Absent
    }
    val json = match.optJSONObject("caller") ?: return Result.Absent
    val caller = Caller.fromApi(json)
    val canOpen = match.optBoolean("canOpen", true)
    // Uncacheable or unopenable matches are purged rather than stored, yet still returned as a
    // Match.
    if (!canOpen || !match.optBoolean("cacheable", true)) {
      CallerCache.remove(context, number)
    } else {
      // Stored under every candidate key with the owner captured before the request; a failed
      // cache write still returns the match.
      runCatching { CallerCache.put(context, PhoneKeys.lookupCandidates(number), caller, expectedOwner) }
    }
    return Result.Match(caller, canOpen)
  }

  /** Masks all but the last four digits for logging. */
  fun redact(number: String): String =
    if (number.length <= 4) "****" else "****" + number.takeLast(4)
}
