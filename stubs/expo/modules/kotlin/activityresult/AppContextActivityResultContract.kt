// Stand-in for Expo's AppContextActivityResultContract: an activity contract whose input is kept
// with the launch, so the result can be parsed, or handed to a fallback, with it.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import java.io.Serializable

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}
