/*
 * Exercises the face-capture module through the host. Capture needs a current activity, allows one
 * call at a time, starts FaceCaptureActivity for result and resolves to a map with the owner, a
 * canceled flag, paths, an error and the engine. A result that arrives after the starting activity
 * was recreated rejects the old promise. It is then held for pending, handed out once per owner,
 * until cancel drops it. CaptureContract and discard are checked directly.
 */
package com.jalvemex.facecapture

import android.app.Activity
import android.content.Intent
import com.jalvemex.Host
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceCaptureModuleTest {
  private val module = "JalveMexFaceCapture"
  private val labels = mapOf("title" to "Faces")
  /**
   * These are file URIs whose names end in a pose. Nothing is written to disk for them.
   */
  private val paths = arrayListOf("file:///x/a_STRAIGHT.jpg", "file:///x/b_LEFT.jpg", "file:///x/c_RIGHT.jpg")

  @Test
  fun captureOpensTheScreenResolvesItsResultAndRefusesASecondCall() {
    // No activity has started yet, so there is none to open the screen from.
    assertEquals("Unavailable", assertThrows(CodedException::class.java) { Host.call(module, "capture", "alice", labels, false) }.message)
    val main = Host.launch().get()
    val promise = Host.react.call(module, "capture", "alice", labels, false)
    Host.waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
    val started = shadowOf(main).peekNextStartedActivityForResult().intent
    assertEquals(FaceCaptureActivity::class.java.name, started.component!!.className)
    assertEquals(CaptureOptions("alice", HashMap(labels), false), started.getSerializableExtra("options"))
    assertEquals("In-progress", assertThrows(CodedException::class.java) { Host.call(module, "capture", "bob", labels, false) }.message)

    shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().putStringArrayListExtra("paths", paths))
    assertEquals(
      mapOf("owner" to "alice", "canceled" to false, "paths" to paths, "error" to null, "engine" to "mlkit-face-detection-16.1.7"),
      Host.call(promise)
    )
  }

  @Test
  fun aResultAfterRecreationIsHandedOnceToItsOwnerAndCancelDropsIt() {
    val controller = Host.launch()
    fun resultAfterRecreation() {
      val promise = Host.react.call(module, "capture", "alice", labels, false)
      Host.waitUntil { shadowOf(controller.get()).peekNextStartedActivityForResult() != null }
      // Taking the entry clears it, so the second round waits for a new start.
      val requestCode = shadowOf(controller.get()).nextStartedActivityForResult.requestCode
      controller.recreate()
      // Recreating the activity rejects the promise of the earlier call.
      assertThrows(CodedException::class.java) { Host.call(promise) }
      shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().putStringArrayListExtra("paths", paths))
    }

    resultAfterRecreation()
    // Another owner's query gives null and leaves alice's result in place.
    assertNull(Host.call(module, "pending", "bob"))
    assertEquals(paths, (Host.call(module, "pending", "alice") as Map<*, *>)["paths"])
    assertNull(Host.call(module, "pending", "alice"))

    resultAfterRecreation()
    Host.call(module, "cancel")
    assertNull(Host.call(module, "pending", "alice"))
  }

  @Test
  fun okWithoutPathsIsCanceledAndACancelCarriesItsError() {
    val options = CaptureOptions("alice", HashMap(labels), false)
    // RESULT_OK without an intent counts as canceled.
    assertEquals(true, CaptureContract().parseResult(options, Activity.RESULT_OK, null).value()["canceled"])
    assertEquals(
      CaptureResult("alice", emptyList(), "CAMERA_START_FAILED"),
      CaptureContract().parseResult(options, Activity.RESULT_CANCELED, Intent().putExtra("error", "CAMERA_START_FAILED"))
    )
  }

  @Test
  fun discardDeletesOnlyCaptureFilesInTheCaptureFolderUpToSix() {
    val cache = Host.app.cacheDir
    fun file(path: String) = File(cache, path).apply { parentFile!!.mkdirs(); writeText("jpeg") }
    val captures = (1..4).map { file("jalvemex-kyc-captures/ab12/0a-$it-f_LEFT.jpg") }
    val outside = file("other/0a-f_LEFT.jpg")
    val badName = file("jalvemex-kyc-captures/ab12/photo.jpg")
    // The URI order is a capture, the outside file, the bad name, a content URI, then the other
    // three captures.
    val uris = listOf(captures[0], outside, badName).map { it.toURI().toString() } +
      "content://x/0a-f_LEFT.jpg" + captures.drop(1).map { it.toURI().toString() }

    Host.call(module, "discard", uris)
    // Only the first six URIs are weighed, refused ones included. So the seventh, captures[3],
    // stays, while captures 0, 1 and 2 are deleted.
    assertEquals(listOf(false, false, false, true), captures.map { it.exists() })
    assertTrue(outside.exists() && badName.exists())
    assertFalse(captures[0].exists())
  }
}
