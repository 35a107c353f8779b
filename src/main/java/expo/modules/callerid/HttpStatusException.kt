package expo.modules.callerid

import java.io.IOException

/** An authenticated request returned a non-2xx status. */
class HttpStatusException(val status: Int) : IOException("HTTP $status")
