package expo.modules.callerid

import android.content.Context
import org.json.JSONException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object CrmHttp {
    /** Sends a request to the CRM. Throws [NotSignedInException] if no base URL is configured. */
    @Throws(IOException::class)
    fun request(
        context: Context,
        method: String,
        path: String,
        body: String?,
        bearer: String?,
        timeoutMillis: Int,
    ): HttpResponse {
        val base = CallerSettings.apiBaseUrl(context) ?: throw NotSignedInException()
        val url = URL("$base/${path.trimStart('/')}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = timeoutMillis
                readTimeout = timeoutMillis
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return HttpResponse(status, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A session's principal: its user id plus the family tag found in its
     * refresh token ("legacy" when none is found).
     */
    private fun authedBinding(session: Session): String {
        val family = Regex("""^o([1-9][0-9]*)\.""")
            .find(session.refreshToken)
            ?.groupValues
            ?.get(1)
            ?: "legacy"
        return "${session.user.id}:$family"
    }

    /**
     * Authenticated request: refreshes the session when needed and retries once
     * on 401. Fails with [NotSignedInException] when the session is gone or
     * belongs to a different principal than the one the call started with.
     */
    @Throws(IOException::class, JSONException::class)
    fun authed(
        context: Context,
        method: String,
        path: String,
        body: String?,
        timeoutMillis: Int,
    ): String {
        val initialSession = SessionStore.get(context) ?: throw NotSignedInException()
        val binding = authedBinding(initialSession)
        val session = if (SessionStore.needsRefresh(initialSession)) {
            SessionStore.refresh(context, initialSession.accessToken)
                ?: throw NotSignedInException()
        } else {
            initialSession
        }
        if (authedBinding(session) != binding) {
            throw NotSignedInException()
        }
        val access = session.accessToken
        var response = request(context, method, path, body, access, timeoutMillis)
        if (response.status == 401) {
            // Retry once with a refreshed token for the same principal.
            val refreshed = SessionStore.refresh(context, access)
                ?: throw NotSignedInException()
            if (authedBinding(refreshed) != binding) throw NotSignedInException()
            response = request(context, method, path, body, refreshed.accessToken, timeoutMillis)
        }
        if (response.status == 403 && path.startsWith("caller-lookup")) {
            // Lookup access denied: drop cached callers.
            CallerCache.clear(context)
        }
        if (response.status !in 200..299) throw HttpStatusException(response.status)
        // The session may have changed while the request was in flight; only
        // hand the body back to the principal the call started with.
        val validated = SessionStore.get(context) ?: throw NotSignedInException()
        if (authedBinding(validated) != binding) throw NotSignedInException()
        return response.body
    }
}
