/*
 * Starts the React Native root component "main" through an Expo-wrapped delegate, and registers
 * the splash screen and blocks screenshots before the base setup runs.
 */
package com.jalvemex.app

import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // Null discards any saved instance state, so the base activity never restores a previous view
    // hierarchy.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ) {}
    )

  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and older, the task moves to the background instead of finishing. Default back
    // handling runs only if that move fails.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
