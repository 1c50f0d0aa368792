// Stand-in for React Native's ReactActivityDelegate: it shows a plain root view where the main
// component would render and tells the app's host which activity is current.
package com.facebook.react

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  open val mainComponentName: String?
) {
  protected val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    // This is a bare root labelled with the component name, whereas React Native's delegate
    // renders the component in a root view.
    activity.setContentView(FrameLayout(activity).apply { contentDescription = mainComponentName })
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)

  /** True when JavaScript handled the press; there is no JavaScript here. */
  open fun onBackPressed(): Boolean = false
}
