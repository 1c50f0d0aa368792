// Stand-in for Expo's ReactActivityDelegateWrapper: when the activity is created it has Expo's
// modules register their activity contracts, and it hands everything else to the wrapped delegate.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName: String? get() = delegate.mainComponentName

  /**
   * Only activity contracts are registered before delegating, while Expo's wrapper also calls each
   * package's ReactActivityLifecycleListener here, on resume and on destroy.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    (reactHost as? ExpoReactHost)?.onActivityCreated()
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed() = delegate.onBackPressed()
}
