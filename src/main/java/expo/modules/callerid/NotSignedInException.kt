package expo.modules.callerid

import java.io.IOException

/** Thrown when an authenticated request runs with no base URL or no usable session. */
class NotSignedInException : IOException("Not signed in to the CRM")
