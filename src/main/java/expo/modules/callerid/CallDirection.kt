/*
 * Call directions, each carrying the string resource used as its overlay label.
 */
package expo.modules.callerid

import androidx.annotation.StringRes

enum class CallDirection(@StringRes val labelRes: Int) {
  INCOMING(R.string.callerid_overlay_label_incoming),
  OUTGOING(R.string.callerid_overlay_label_outgoing),
}
