// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to
// load on the JVM, so loading records the release level React Native would start with.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  /**
   * The context is ignored.
   */
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
