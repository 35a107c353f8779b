package expo.modules.callerid

/** A CRM session: the token pair, when the access token expires, and the user it belongs to. */
data class Session(
  val accessToken: String,
  val refreshToken: String,
  val accessTokenExpiresAt: Long,
  val user: SessionUser,
  val permissions: List<String>?
) {
  /** The JS side's view, keyed like [SessionInput]; numbers cross as Double. */
  fun toMap(): Map<String, Any?> = mapOf(
    "accessToken" to accessToken,
    "refreshToken" to refreshToken,
    "accessTokenExpiresAt" to accessTokenExpiresAt.toDouble(),
    "user" to mapOf(
      "id" to user.id.toDouble(),
      "name" to user.name,
      "email" to user.email,
      "role" to user.role,
    ),
    "permissions" to permissions,
  )
}
