package expo.modules.callerid

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded, user-bound caller cache. Entries are JSON records in a file sealed by [SecureBox].
 * User, generation, and absolute TTL are a single lookup predicate (CallerCachePolicy); lookup is
 * LRU by read order; the window is capped; clear() wipes the file.
 */
object CallerCache {
    private const val FILE_NAME = "callerid-cache.bin"
    private const val MAX_KEYS = 2000
    private const val LEGACY_DB = "caller-index.db"
    private const val TAG = "CallerIdCache"

    private data class Entry(val caller: Caller, val owner: String, val expiresAt: Long)

    /**
     * Null until the first call to entries(), which loads the file once and keeps the map for the
     * rest of the process.
     */
    private var entries: LinkedHashMap<String, Entry>? = null

    private fun file(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    fun owner(context: Context): String? =
        SessionStore.get(context)?.let { CallerCachePolicy.binding(it.user.id, it.refreshToken) }

    private fun entries(context: Context): LinkedHashMap<String, Entry> {
        entries?.let { return it }
        // Access-order linked map: find() touches on hit so eviction drops the coldest numbers.
        val map = LinkedHashMap<String, Entry>(64, 0.75f, true)
        // Remove the legacy caller database.
        context.deleteDatabase(LEGACY_DB)
        runCatching {
            val af = file(context)
            if (af.baseFile.exists()) {
                val json = JSONArray(SecureBox.open(af.readFully()).decodeToString())
                val current = owner(context)
                val now = System.currentTimeMillis()
                for (i in 0 until json.length()) {
                    val o = json.getJSONObject(i)
                    val recordOwner = o.optString("owner")
                    val expiresAt = o.optLong("expiresAt")
                    // Records for another binding or outside the TTL window are skipped here. The
                    // file keeps them until the next persist.
                    if (CallerCachePolicy.mayRead(recordOwner, expiresAt, current, now)) {
                        map[o.getString("k")] = Entry(Caller.fromJson(o.getJSONObject("c")), recordOwner, expiresAt)
                    }
                }
            }
        }.onFailure {
            // An unreadable file degrades to an empty cache.
            Log.w(TAG, "caller cache unreadable, starting empty")
            // Entries read before the failure stay in the map that is kept below.
            runCatching { file(context).delete() }
        }
        entries = map
        return map
    }

    fun find(context: Context, number: String): Caller? = synchronized(this) {
        val map = entries(context)
        val current = owner(context)
        val now = System.currentTimeMillis()
        // Pruning here is in memory only. The file is rewritten on the next put or remove.
        map.entries.removeAll { !CallerCachePolicy.mayRead(it.value.owner, it.value.expiresAt, current, now) }
        // Candidates are tried in order and the first hit wins. The get moves that key to the
        // access end.
        for (key in PhoneKeys.lookupCandidates(number)) {
            map[key]?.let { return it.caller }
        }
        null
    }

    // A miss is never cached: only a found caller is stored, and only under the expected owner.
    fun put(context: Context, keys: List<String>, caller: Caller, expectedOwner: String?) = synchronized(this) {
        val current = owner(context)
        // If the binding no longer equals expectedOwner, the caller is dropped, not filed under
        // the new session.
        if (keys.isEmpty() || current == null || current != expectedOwner) return@synchronized
        val map = entries(context)
        val now = System.currentTimeMillis()
        // Drop entries for the same lead and any that are no longer readable.
        map.entries.removeAll {
            // One lead keeps only the keys from its latest put, so numbers it no longer has stop
            // resolving to it.
            it.value.caller.leadId == caller.leadId
                || !CallerCachePolicy.mayRead(it.value.owner, it.value.expiresAt, current, now)
        }
        // All keys share one expiry. Stored at t, they stay readable until t + 900000 ms.
        for (key in keys) map[key] = Entry(caller, current, now + CallerCachePolicy.TTL_MS)
        // The first key in access order is the one least recently read or written.
        while (map.size > MAX_KEYS) map.remove(map.keys.first()) // least-recently-read
        persist(context, map)
    }

    /**
     * No binding check: keys are removed whichever owner stored them.
     */
    fun remove(context: Context, number: String) = synchronized(this) {
        val map = entries(context)
        for (key in PhoneKeys.lookupCandidates(number)) map.remove(key)
        persist(context, map)
    }

    fun mostRecent(context: Context): Caller? = synchronized(this) {
        val current = owner(context)
        val now = System.currentTimeMillis()
        // Freshly fetched entries move to the access end, so the newest hit is the last valid one.
        entries(context).values.filter { CallerCachePolicy.mayRead(it.owner, it.expiresAt, current, now) }
            .lastOrNull()?.caller
    }

    fun clear(context: Context) = synchronized(this) {
        // A non-null empty map counts as loaded, so the deleted file is not read again.
        entries = LinkedHashMap(64, 0.75f, true)
        runCatching { file(context).delete() }
        context.deleteDatabase(LEGACY_DB)
    }

    private fun persist(context: Context, map: Map<String, Entry>) {
        val json = JSONArray()
        for ((key, entry) in map) {
            json.put(
                JSONObject()
                    .put("k", key)
                    .put("c", entry.caller.toJson())
                    .put("owner", entry.owner)
                    .put("expiresAt", entry.expiresAt),
            )
        }
        val af = file(context)
        val out = af.startWrite()
        try {
            out.write(SecureBox.seal(json.toString().toByteArray()))
            af.finishWrite(out)
        } catch (_: Exception) {
            // AtomicFile keeps the previous file on failure. The in-memory map then differs from
            // disk.
            af.failWrite(out)
            Log.w(TAG, "caller cache write failed")
        }
    }
}
