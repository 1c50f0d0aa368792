// Stand-in for Expo's AppContextActivityResultLauncher: launch starts the contract's intent from
// the current activity and waits for its result. If that activity is destroyed first, the launch
// ends with an error, and the result, when it comes, goes to the fallback.
package expo.modules.kotlin.activityresult

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import java.io.Serializable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withContext

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
  private val fallback: (I, O) -> Unit
) {
  suspend fun launch(input: I): O = withContext(appContext.mainDispatcher) {
    val activity = appContext.throwingActivity
    val intent = contract.createIntent(activity, input)
    suspendCoroutine { continuation ->
      var waiting = true
      appContext.startForResult(
        activity,
        intent,
        onResult = { resultCode, data ->
          val output = contract.parseResult(input, resultCode, data)
          if (waiting) continuation.resume(output) else fallback(input, output)
          waiting = false
        },
        onActivityDestroyed = {
          if (waiting) continuation.resumeWithException(CodedException("The launching activity was destroyed"))
          waiting = false
        }
      )
    }
  }
}
