/*
 * Launching as the launcher does must give a MainActivity with a secure window and exactly the two
 * modules, and back must finish it.
 */
package com.jalvemex.app

import android.os.Build
import android.view.WindowManager
import com.jalvemex.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherStartsSecureMainScreenWithBothModulesAndBackFinishes() {
    val activity = Host.launch().get() as MainActivity
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    assertEquals(setOf("JalveMexFaceCapture", "JalveMexPhotoShare"), Host.react.definitions.keys)

    assertTrue(Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
    // The stub delegate leaves the press unhandled, so ReactActivity falls back to finish().
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
