package com.dormeza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun androidStartsTheApplicationAndLaunchesMainActivityShowingMain() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

    assertTrue(activity.isResumed)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertEquals("main", activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).tag)

    // On S and later the default back handling runs; unhandled by JS, it leaves the root activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
