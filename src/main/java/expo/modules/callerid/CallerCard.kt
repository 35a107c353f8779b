/*
 * Defines the states a caller card can show and turns a finished lookup result into one of them.
 */
package expo.modules.callerid

/** What the caller card shows for a lookup. */
sealed interface CallerCard {
    data object Checking : CallerCard
    data object Unchecked : CallerCard
    data object Absent : CallerCard
    data class Known(val caller: Caller, val canOpen: Boolean = true) : CallerCard

    companion object {
        /**
         * Checking is never returned here, and a Match passes its own canOpen flag.
         */
        internal fun from(result: CallerLookup.Result): CallerCard = when (result) {
            is CallerLookup.Result.Match -> Known(result.caller, result.canOpen)
            CallerLookup.Result.Absent -> Absent
            CallerLookup.Result.Unchecked -> Unchecked
        }
    }
}
