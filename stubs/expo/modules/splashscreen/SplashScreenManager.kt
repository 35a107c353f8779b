// Stand-in for expo-splash-screen: the splash is shown until JS hides it, and no JS runs here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
