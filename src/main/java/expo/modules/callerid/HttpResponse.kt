/*
 * Carries an HTTP status code and the response body as text.
 */
package expo.modules.callerid

class HttpResponse(val status: Int, val body: String)
