package expo.modules.callerid

/** TTL (ms) for cached caller data. */
object CallerCachePolicy {
    /**
     * 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes.
     */
    const val TTL_MS = 15 * 60 * 1000L

    /** The cache binding: user id plus the generation number from the refresh token's `o<N>.`
     * prefix. Tokens without that prefix have no generation, so no binding and no caching. */
    fun binding(userId: Long, refreshToken: String): String? {
        if (userId <= 0) return null
        // "o12.x" gives "12". "o0.", "o012." or no prefix give null.
        val generation = Regex("""^o([1-9][0-9]*)\.""").find(refreshToken)?.groupValues?.get(1) ?: return null
        return "$userId:$generation"
    }

    /** The lookup predicate: a record is readable only under the binding it was stored with and
     * while its expiry lies in the future but no more than one TTL ahead. */
    fun mayRead(owner: String, expiresAt: Long, current: String?, now: Long): Boolean =
        current != null && owner == current &&
            expiresAt > now && expiresAt <= now + TTL_MS
}
