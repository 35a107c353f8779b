package expo.modules.callerid

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Session user passed across the Expo module function boundary. */
class SessionUserInput : Record {
  /**
   * Kept as Double as it crosses the module boundary.
   */
  @Field var id: Double = 0.0
    private set

  @Field val name: String = ""

  @Field var email: String? = null
    private set

  @Field val role: String = ""
}
