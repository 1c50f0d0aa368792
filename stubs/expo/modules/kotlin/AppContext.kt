// Stand-in for Expo's AppContext: the modules' view of the app. It tracks the current activity and
// starts activity contracts from it, keeping each launch until its result comes back.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import java.io.Serializable
import kotlinx.coroutines.asCoroutineDispatcher

class AppContext(context: Context) {
  val reactContext: Context? = context
  val mainDispatcher = ContextCompat.getMainExecutor(context).asCoroutineDispatcher()
  private var currentActivity: Activity? = null
  /**
   * Launches live only in this map, so they are lost with the process, whereas Expo saves pending
   * launches and their Serializable inputs in the activity's saved state.
   */
  private val launches = mutableMapOf<Int, Launch>()
  private var nextRequestCode = 1

  val throwingActivity: Activity
    get() = currentActivity ?: throw CodedException("The current activity is no longer available")

  private class Launch(val activity: Activity, val onResult: (Int, Intent?) -> Unit, val onActivityDestroyed: () -> Unit)

  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallback: (I, O) -> Unit
  ) = AppContextActivityResultLauncher(this, contract, fallback)

  /** Starts the intent for a result from the activity; call on the main thread. */
  @Suppress("DEPRECATION")
  fun startForResult(
    activity: Activity,
    intent: Intent,
    onResult: (Int, Intent?) -> Unit,
    onActivityDestroyed: () -> Unit
  ) {
    val requestCode = nextRequestCode++
    launches[requestCode] = Launch(activity, onResult, onActivityDestroyed)
    activity.startActivityForResult(intent, requestCode)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  /** Launches from a destroyed activity end; their results, when they come, still arrive. */
  fun onHostDestroy(activity: Activity) {
    if (currentActivity === activity) currentActivity = null
    launches.values.filter { it.activity === activity }.forEach { it.onActivityDestroyed() }
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    launches.remove(requestCode)?.onResult?.invoke(resultCode, data)
  }
}
