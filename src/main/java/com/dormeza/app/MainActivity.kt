package com.dormeza.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate so the splash screen is attached to this activity.
    SplashScreenManager.registerOnActivity(this)
    // Pass null so no saved instance state is restored.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      // On R and older, back on the root activity sends the task to the background instead of
      // finishing it.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // With nonRoot false this moves the task only when this is its root activity; otherwise
          // it returns false and the default handling runs.
          if (!moveTaskToBack(false)) {
            super.invokeDefaultOnBackPressed()
          }
          // Return so the default handler does not also run after the task was moved back.
          return
      }

      // S and later keep root activities alive on back by default.
      super.invokeDefaultOnBackPressed()
  }
}
