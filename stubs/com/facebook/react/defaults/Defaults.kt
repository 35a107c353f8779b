// Stand-ins for React Native's defaults package: only the members that MainApplication and
// MainActivity use.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
