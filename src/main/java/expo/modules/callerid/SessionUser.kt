package expo.modules.callerid

/** The CRM user a session belongs to. */
data class SessionUser(
  val id: Long,
  val name: String,
  val email: String?,
  val role: String
)
