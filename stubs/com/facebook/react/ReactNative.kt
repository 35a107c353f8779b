// Stand-ins for React Native's application and activity plumbing (react-android needs native
// libraries that no JVM here loads): only the members that MainApplication and MainActivity use.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

/** Creates the root view of the JS component [mainComponentName] in its activity. */
open class ReactActivityDelegate(
  protected val activity: Activity,
  open val mainComponentName: String?,
) {
  /** Shows the root view that the JS component renders into; its tag is the component's name. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val name = mainComponentName ?: return
    activity.setContentView(FrameLayout(activity).apply { tag = name })
  }

  /** Whether JS handled the back press; with no JS running here, it never does. */
  open fun onBackPressed(): Boolean = false
}

/** A package of native modules and view managers. */
interface ReactPackage

/** The running React instance. */
interface ReactHost

interface ReactApplication {
  val reactHost: ReactHost
}

/** The autolinked packages of the app; none are linked into this build. */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = emptyList()
}

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; there are none to load in this build. */
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
