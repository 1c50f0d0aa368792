/*
 * Sends capture requests to FaceCaptureActivity and turns its reply into a CaptureResult. Options
 * travel as a serializable extra, and the result is tagged with the request's owner.
 */
package com.jalvemex.facecapture

import android.app.Activity
import android.content.Context
import android.content.Intent

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class CaptureContract : AppContextActivityResultContract<CaptureOptions, CaptureResult> {
  override fun createIntent(context: Context, input: CaptureOptions): Intent =
    Intent(context, FaceCaptureActivity::class.java).putExtra("options", input)

  override fun parseResult(input: CaptureOptions, resultCode: Int, intent: Intent?): CaptureResult =
    if (resultCode == Activity.RESULT_OK) {
      CaptureResult(input.owner, intent?.getStringArrayListExtra("paths") ?: emptyList())
    } else {
      CaptureResult(input.owner, emptyList(), intent?.getStringExtra("error"))
    }
}
