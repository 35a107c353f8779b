// Stand-in for React Native's ReactActivity, which needs React Native's native libraries that no JVM
// here loads: only what MainActivity uses. The activity hands its creation and the back button to
// its ReactActivityDelegate, as React Native does.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  /** The JS component this activity shows; null when the subclass names none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  /** Back goes to JS first; what JS leaves unhandled falls back to the default behaviour. */
  @Override
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
