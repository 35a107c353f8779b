package expo.modules.callerid

import android.telecom.Call
import android.telecom.CallScreeningService
import java.util.concurrent.Executors

/**
 * Call screening service. It never blocks or answers a call. It only:
 *   1. passes the call through immediately (respondToCall),
 *   2. for incoming and outgoing numbers, shows the cached caller when online
 *      lookup is not possible,
 *   3. otherwise shows "Checking…" and asks the CRM within a bounded timeout.
 */
class CrmCallScreeningService : CallScreeningService() {
    private val io = Executors.newSingleThreadExecutor()

    override fun onScreenCall(details: Call.Details) {
        // Let the call through right away.
        respondToCall(details, CallResponse.Builder().build())

        val direction = when (details.callDirection) {
            Call.Details.DIRECTION_INCOMING -> CallDirection.INCOMING
            Call.Details.DIRECTION_OUTGOING -> CallDirection.OUTGOING
            else -> return
        }
        val number = details.handle?.schemeSpecificPart
        if (number.isNullOrBlank()) return

        val context = applicationContext
        io.execute {
            if (!CallerLookup.canCheckOnline(context)) {
                val cached = CallerLookup.cached(context, number)
                if (cached != null) {
                    CallerOverlay.show(context, number, CallerCard.Known(cached), direction)
                }
                return@execute
            }

            // Phase 1 — immediate, local only.
            CallerOverlay.show(context, number, CallerCard.Checking, direction)

            // Phase 2 — bounded online lookup. Short timeout: ringing time matters.
            val online = CallerLookup.online(context, number, RING_TIMEOUT_MS)
            val finalState = if (online == CallerLookup.Result.Unchecked) {
                // Not checked → fall back to the cache, else "Unchecked".
                val stale = CallerLookup.cached(context, number)
                if (stale != null) CallerCard.Known(stale) else CallerCard.Unchecked
            } else {
                CallerCard.from(online)
            }
            CallerOverlay.update(number, finalState)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        io.shutdown()
    }

    private companion object {
        const val RING_TIMEOUT_MS = 3_000L
    }
}
