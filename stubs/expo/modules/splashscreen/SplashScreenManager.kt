// Stand-in for Expo's SplashScreenManager: the splash screen shows until the JavaScript side
// hides it, and there is no JavaScript side here, so registering shows none.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
