// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the settings the app reads and sets.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /**
   * Always true in this stub, whereas React Native sets this value through its load function.
   */
  val fabricEnabled: Boolean = true
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
