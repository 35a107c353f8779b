package expo.modules.callerid

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Session passed across the Expo module function boundary by saveSession. */
class SessionInput : Record {
  @Field val accessToken: String = ""

  @Field val refreshToken: String = ""

  /**
   * Epoch milliseconds, kept as Double as it crosses the module boundary.
   */
  @Field val accessTokenExpiresAt: Double = 0.0

  @Field val user: SessionUserInput = SessionUserInput()

  @Field var permissions: List<String>? = null
    private set

  /** When set, the save only goes through while the stored refresh token still equals it. */
  @Field var expectedRefreshToken: String? = null
    private set
}
