// Stand-ins for Expo's application glue (expo-modules-core needs React Native's native libraries):
// only the members that MainApplication and MainActivity use.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Wraps the app's own delegate, which does the work. */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName: String?
    get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}

/** Hands application events to the lifecycle listeners of the linked packages; none are linked. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

object ExpoReactHostFactory {
  private class StandInReactHost(val context: Context, val packages: List<ReactPackage>) : ReactHost

  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    StandInReactHost(context, packageList)
}
