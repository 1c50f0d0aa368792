/*
 * Drives FaceCaptureActivity through the camera stubs. The see helper sets the faces detection
 * will report, moves the main looper clock 100 ms so ImageAnalysis hands out a frame, and waits
 * until the analyzer closes it. On top of that, blink gives open, closed and open eyes, and shoot
 * holds a pose until the shutter enables. The tests walk the three poses with retakes and a
 * rotation, cancel from JavaScript, and end early without permission or for a bad owner.
 */
package com.jalvemex.facecapture

import android.Manifest
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.jalvemex.Host
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FaceCaptureActivityTest {
  private val module = "JalveMexFaceCapture"
  private lateinit var screen: ActivityController<FaceCaptureActivity>
  private val folder by lazy {
    // This is the hex of the 32-byte digest, 64 characters long. %02x turns a negative byte such
    // as -1 into ff, not into a signed value.
    val owner = MessageDigest.getInstance("SHA-256").digest("alice".toByteArray()).joinToString("") { "%02x".format(it) }
    File(Host.app.cacheDir, "jalvemex-kyc-captures/$owner")
  }

  /**
   * The face box is 200 by 300. A value of .9 on both eyes counts as open and .1 as closed, as in
   * PoseGateTest.
   */
  private fun face(yaw: Float = 0f, eyes: Float = .9f) = Face(Rect(220, 90, 420, 390), yaw, 0f, eyes, eyes)

  private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

  private fun view(text: String) =
    views(screen.get().window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

  private fun click(text: String) {
    view(text)!!.performClick()
    // A condition that is already true just idles the looper once, which runs whatever the click
    // posted.
    Host.waitUntil { true }
  }

  /** One camera frame, 100 ms on, with these faces before the camera. */
  private fun see(vararg faces: Face) {
    FaceDetection.faces = faces.toList()
    // The count is read before the frame so that the wait below sees this frame's close, not an
    // earlier one.
    val closed = ImageAnalysis.framesClosed.get()
    shadowOf(Looper.getMainLooper()).idle()
    // idle() alone moves no time. Moving 100 ms on fires the stub's next posted frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Host.waitUntil { ImageAnalysis.framesClosed.get() > closed }
  }

  private fun blink() {
    see(face())
    see(face(eyes = .1f))
    see(face())
  }

  /** Holds the pose until the shutter enables, then shoots; the photo is then under review. */
  private fun shoot(yaw: Float) {
    // Ten frames are a second of camera time, more than the 750 ms hold. No more frames are sent
    // once the shutter is on.
    repeat(10) { if (!view("Capture")!!.isEnabled) see(face(yaw)) }
    assertTrue(view("Capture")!!.isEnabled)
    click("Capture")
    Host.waitUntil { view("Accept capture") != null }
  }

  /** The app's capture call, and the screen that Android opens for it. */
  private fun capture(owner: String, grant: Boolean = true): Pair<Activity, CompletableFuture<Any?>> {
    if (grant) shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
    val main = Host.launch().get()
    val promise = Host.react.call(module, "capture", owner, mapOf("LEFT" to "Turn left"), true)
    Host.waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
    screen = Host.open(main, FaceCaptureActivity::class.java)
    return main to promise
  }

  @Test
  fun walksThroughThreePosesAndReturnsTheirPhotos() {
    val (main, promise) = capture("alice")
    assertEquals(Color.rgb(13, 18, 31), ((screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)).background as ColorDrawable).color)
    see()
    assertNotNull(view("Place your complete face in the camera"))
    see(face(), face())
    assertNotNull(view("Only one face should be visible"))
    blink()
    shoot(0f)
    assertNotNull((views(screen.get().window.decorView).first { it is ImageView } as ImageView).drawable)
    val retaken = folder.listFiles()!!.single()
    click("Retake")
    assertFalse(retaken.exists())
    shoot(0f)
    click("Accept capture")

    // Progress survives the rotation: the second step's label comes from the LEFT entry passed in
    // capture.
    screen.configurationChange(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
    assertNotNull(view("2/3 · Turn left"))
    // A fresh blink is needed here, whereas the cancel test goes from the straight step to the
    // left one without a new blink.
    blink()
    // Yaw 30 is the left pose and -30 the right one, per PoseGateTest's ranges.
    shoot(30f)
    click("Accept capture")
    shoot(-30f)
    click("Accept capture")

    click("Retake · Turn left")
    // A retake from the summary first asks again for a straight face and a blink.
    see(face(30f))
    assertNotNull(view("Look straight and blink once"))
    blink()
    shoot(30f)
    click("Accept capture")
    click("Use all three captures")

    Host.returnResult(screen.get(), main)
    val paths = (Host.call(promise) as Map<*, *>)["paths"] as List<*>
    val files = paths.map { File(Uri.parse(it as String).path!!) }
    // The names end in pose order even though LEFT was retaken last.
    assertEquals(listOf("STRAIGHT", "LEFT", "RIGHT"), files.map { it.name.substringAfter('_').removeSuffix(".jpg") })
    assertTrue(files.all { it.parentFile == folder && it.length() > 0 })
    assertEquals(3, folder.listFiles()!!.size)
    Host.call(module, "discard", paths)
    assertTrue(files.none { it.exists() })
  }

  @Test
  fun cancelFromTheAppEndsTheScreenAndDeletesItsPhotos() {
    val (main, promise) = capture("alice")
    blink()
    shoot(0f)
    click("Accept capture")
    shoot(30f)
    assertEquals(2, folder.listFiles()!!.size)

    Host.call(module, "cancel")
    Host.waitUntil { screen.get().isFinishing }
    screen.pause().stop().destroy()
    assertEquals(0, folder.listFiles()!!.size)
    Host.returnResult(screen.get(), main)
    assertEquals(true, (Host.call(promise) as Map<*, *>)["canceled"])
  }

  @Test
  fun screenEndsAtOnceWithoutCameraPermissionOrForABadOwner() {
    val (main, promise) = capture("alice", grant = false)
    // Without the grant, the screen finishes in onCreate, so open only created it.
    assertTrue(screen.get().isFinishing)
    Host.returnResult(screen.get(), main)
    val result = Host.call(promise) as Map<*, *>
    assertEquals(listOf(true, "CAMERA_PERMISSION_REQUIRED"), listOf(result["canceled"], result["error"]))

    // Permission is granted this time, so the owner alone is what gets the call refused.
    capture("../x")
    assertTrue(screen.get().isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).resultCode)
  }
}
