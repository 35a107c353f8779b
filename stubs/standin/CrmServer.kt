// Stand-in for the CRM's HTTP API (the server under the base URL that setBaseUrl stores), which
// can't be had here: a small working server on 127.0.0.1 and a free port, on the JDK's
// com.sun.net.httpserver. It keeps users, leads, token grants and activities in memory and serves
// the endpoints the app calls: auth/refresh, auth/switch-organization, auth/logout, caller-lookup
// and leads/{id}/activities. The other public members are the host's side: what the app's sign-in
// screen and the CRM's own users do.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Requests run on a cached thread pool, and handle routes each one by method and path under the
 * base path. It does all routing and state changes inside synchronized(this), the same lock the
 * host-side methods take. Sign-in starts a new generation. A refresh revokes the old grant and
 * issues one with the same generation and organization, while a switch moves to a new generation
 * and organization. Lookup and activity calls need an access token that is not revoked and not
 * expired. Lookup returns the first lead in the grant's organization with a number that samePhone
 * matches, and a repeated idempotencyKey gives back the stored activity with 200 instead of 201.
 */
class CrmServer : AutoCloseable {
  class User(val id: Long, val name: String, val email: String, val role: String, val organizationId: Long) {
    @Volatile
    var mayLookUpCallers = true
  }

  class Lead(
    val id: Long,
    val name: String,
    val phone: String,
    val assignedTo: User?,
    val organizationId: Long = 1,
    val alternatePhone: String? = null,
    val fatherPhone: String? = null,
    val motherPhone: String? = null,
    val stageName: String? = null,
    val stageColor: String? = null,
    val priority: String? = null,
    val targetCourse: String? = null,
    val intake: String? = null,
    val lastContactedAt: Long? = null,
    val nextFollowUp: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
  )

  class Activity(val leadId: Long, val userId: Long, val type: String, val occurredAt: String, val idempotencyKey: String, val metadata: JSONObject?)

  /** One signed-in session: a token pair, scoped to an organization, of one token generation. */
  private class Grant(val user: User, val organizationId: Long, val generation: Int) {
    val accessToken = "a.${UUID.randomUUID()}"
    val refreshToken = "o$generation.${UUID.randomUUID()}"
    var accessExpiresAt = System.currentTimeMillis() + ACCESS_TTL_SECONDS * 1000
    var revoked = false
  }

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val users = mutableListOf<User>()
  private val leads = mutableListOf<Lead>()
  private val grants = mutableListOf<Grant>()
  private val activities = mutableListOf<Activity>()
  private val logouts = mutableListOf<Pair<String, String?>>()
  private var generations = 0

  /** The base URL that the app is given. */
  val url: String = "http://127.0.0.1:${server.address.port}$BASE_PATH"

  init {
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  // ── The host's side ─────────────────────────────────────────────────────

  fun addUser(name: String, email: String, role: String = "counsellor", organizationId: Long = 1): User =
    synchronized(this) { User(users.size + 1L, name, email, role, organizationId).also { users += it } }

  fun addLead(lead: Lead): Lead = synchronized(this) { lead.also { leads += it } }

  /** What the sign-in screen receives and hands to saveSession, as JS values. */
  fun signIn(user: User): Map<String, Any?> = synchronized(this) {
    val grant = Grant(user, user.organizationId, ++generations).also { grants += it }
    mapOf(
      "accessToken" to grant.accessToken,
      "refreshToken" to grant.refreshToken,
      "accessTokenExpiresAt" to grant.accessExpiresAt.toDouble(),
      "user" to mapOf("id" to user.id.toDouble(), "name" to user.name, "email" to user.email, "role" to user.role),
    )
  }

  /** Every access token of [user] expires now; refresh tokens stay valid. */
  fun expireAccessTokens(user: User) = synchronized(this) {
    grants.filter { it.user === user }.forEach { it.accessExpiresAt = 0 }
  }

  fun denyCallerLookups(user: User) {
    user.mayLookUpCallers = false
  }

  fun isRevoked(refreshToken: String): Boolean = synchronized(this) {
    grants.firstOrNull { it.refreshToken == refreshToken }?.revoked ?: true
  }

  /** Each logout: the refresh token it revoked and the device id it named. */
  fun logouts(): List<Pair<String, String?>> = synchronized(this) { logouts.toList() }

  fun activities(): List<Activity> = synchronized(this) { activities.toList() }

  /** While down, the CRM drops every connection unanswered. */
  @Volatile
  var down = false

  override fun close() = server.stop(0)

  // ── The API ─────────────────────────────────────────────────────────────

  private fun handle(exchange: HttpExchange) {
    if (down) return
    val path = exchange.requestURI.rawPath.removePrefix("$BASE_PATH/")
    val method = exchange.requestMethod
    val (status, body) = synchronized(this) {
      when {
        method == "POST" && path == "auth/refresh" -> rotate(readJson(exchange), switchTo = null)
        method == "POST" && path == "auth/switch-organization" ->
          readJson(exchange).let { rotate(it, switchTo = it.getLong("organizationId")) }
        method == "POST" && path == "auth/logout" -> logout(readJson(exchange))
        method == "GET" && path == "caller-lookup" -> authorized(exchange) { lookup(it, exchange) }
        method == "POST" && ACTIVITIES.matches(path) ->
          authorized(exchange) { record(it, ACTIVITIES.find(path)!!.groupValues[1].toLong(), readJson(exchange)) }
        else -> 404 to error("no such endpoint")
      }
    }
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun readJson(exchange: HttpExchange): JSONObject =
    JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).readText().ifBlank { "{}" })

  private fun error(message: String) = JSONObject().put("error", message)

  /** A refresh (or a switch to [switchTo]): the old pair stops working, a new one is issued. */
  private fun rotate(json: JSONObject, switchTo: Long?): Pair<Int, JSONObject> {
    val old = grants.firstOrNull { it.refreshToken == json.optString("refreshToken") && !it.revoked }
      ?: return 401 to error("invalid refresh token")
    old.revoked = true
    val next =
      if (switchTo == null) Grant(old.user, old.organizationId, old.generation)
      else Grant(old.user, switchTo, ++generations)
    grants += next
    val user = old.user
    return 200 to JSONObject()
      .put("accessToken", next.accessToken)
      .put("refreshToken", next.refreshToken)
      .put("accessTokenExpiresIn", ACCESS_TTL_SECONDS)
      .put("user", JSONObject().put("id", user.id).put("name", user.name).put("email", user.email).put("role", user.role))
  }

  private fun logout(json: JSONObject): Pair<Int, JSONObject> {
    val refreshToken = json.optString("refreshToken")
    grants.firstOrNull { it.refreshToken == refreshToken }?.revoked = true
    logouts += refreshToken to (if (json.isNull("deviceId")) null else json.getString("deviceId"))
    return 200 to JSONObject().put("ok", true)
  }

  private fun authorized(exchange: HttpExchange, block: (Grant) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val grant = grants.firstOrNull { it.accessToken == token && !it.revoked && it.accessExpiresAt > System.currentTimeMillis() }
      ?: return 401 to error("invalid access token")
    return block(grant)
  }

  private fun lookup(grant: Grant, exchange: HttpExchange): Pair<Int, JSONObject> {
    if (!grant.user.mayLookUpCallers) return 403 to error("caller lookup is not allowed")
    val phone = exchange.requestURI.rawQuery.orEmpty().split('&')
      .firstOrNull { it.startsWith("phone=") }
      ?.let { URLDecoder.decode(it.removePrefix("phone="), "UTF-8") }
      ?: return 400 to error("phone is required")
    for (lead in leads.filter { it.organizationId == grant.organizationId }) {
      val matchType = listOf(
        "primary" to lead.phone,
        "alternate" to lead.alternatePhone,
        "father" to lead.fatherPhone,
        "mother" to lead.motherPhone,
      ).firstOrNull { (_, number) -> number != null && samePhone(number, phone) }?.first ?: continue
      val mine = lead.assignedTo === grant.user
      return 200 to JSONObject().put(
        "match",
        JSONObject().put("caller", callerJson(lead, matchType)).put("canOpen", mine).put("cacheable", mine),
      )
    }
    return 200 to JSONObject().put("match", JSONObject.NULL)
  }

  private fun callerJson(lead: Lead, matchType: String): JSONObject = JSONObject()
    .put("leadId", lead.id)
    .put("name", lead.name)
    .put("phone", lead.phone)
    .put("matchType", matchType)
    .put("stage", lead.stageName?.let { JSONObject().put("name", it).put("color", lead.stageColor) })
    .put("priority", lead.priority)
    .put("targetCourse", lead.targetCourse)
    .put("intake", lead.intake)
    .put("assignedCounsellor", lead.assignedTo?.let { JSONObject().put("name", it.name) })
    .put("lastContactedAt", lead.lastContactedAt?.let(::iso))
    .put("nextFollowUp", lead.nextFollowUp?.let(::iso))
    .put("updatedAt", iso(lead.updatedAt))

  private fun record(grant: Grant, leadId: Long, json: JSONObject): Pair<Int, JSONObject> {
    leads.firstOrNull { it.id == leadId && it.organizationId == grant.organizationId }
      ?: return 404 to error("no such lead")
    val key = json.getString("idempotencyKey")
    activities.firstOrNull { it.idempotencyKey == key }?.let { return 200 to activityJson(it) }
    val activity = Activity(leadId, grant.user.id, json.getString("type"), json.getString("occurredAt"), key, json.optJSONObject("metadata"))
    activities += activity
    return 201 to activityJson(activity)
  }

  private fun activityJson(activity: Activity) =
    JSONObject().put("leadId", activity.leadId).put("type", activity.type).put("occurredAt", activity.occurredAt)

  private fun iso(epochMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(epochMillis)

  companion object {
    private const val BASE_PATH = "/api"
    private const val ACCESS_TTL_SECONDS = 3600L
    private val ACTIVITIES = Regex("""leads/(\d+)/activities""")

    /** The same number in any format: equal digits, or the same last ten (the national number). */
    fun samePhone(a: String, b: String): Boolean {
      val x = a.filter(Char::isDigit)
      val y = b.filter(Char::isDigit)
      if (x.isEmpty() || y.isEmpty()) return false
      return x == y || (x.length >= 10 && y.length >= 10 && x.takeLast(10) == y.takeLast(10))
    }
  }
}
