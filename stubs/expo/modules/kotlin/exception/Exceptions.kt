// Stand-in for expo-modules-core's exceptions: an exception with the code that a rejected JS
// promise carries, and the two that CallerIdModule throws.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost")

  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "The current activity is no longer available")
}
