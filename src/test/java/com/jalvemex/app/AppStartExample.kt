/*
 * Runs the app end to end and prints what happens instead of asserting: the main screen's root,
 * its secure flag and the loaded modules, then a round of face-capture calls and a photo share.
 * Each call that opens a screen waits for the start request, opens the screen and hands its result
 * back before the promise is read.
 */
package com.jalvemex.app

import android.Manifest
import android.content.Intent
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.jalvemex.Host
import com.jalvemex.facecapture.FaceCaptureActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test: the app starts under Robolectric as the launcher starts
 * it, then the JavaScript side's calls, one per module function, go through the host.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {
  @Test
  fun start() {
    val main = Host.launch().get()
    val root = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    println("${main.javaClass.simpleName} shows component '${root.contentDescription}'")
    // Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
    println("secure window: ${main.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
    // This is null unless loadReactNative ran.
    println("React Native loaded at release level ${ReactNativeApplicationEntryPoint.loadedReleaseLevel}")
    Host.react.definitions.values.forEach { println("module ${it.name}: ${it.functions.keys.joinToString()}") }

    val faces = "JalveMexFaceCapture"
    // The grant comes first, since without camera permission the screen finishes at once.
    shadowOf(Host.app).grantPermissions(Manifest.permission.CAMERA)
    val capture = Host.react.call(faces, "capture", "alice", mapOf("title" to "Face captures"), false)
    Host.waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
    val screen = Host.open(main, FaceCaptureActivity::class.java).get()
    println("capture opened ${screen.javaClass.simpleName}")
    // The cancel comes from the JavaScript side while the screen is open, so the capture promise
    // resolves as canceled.
    println("cancel -> ${Host.call(faces, "cancel")}")
    Host.waitUntil { screen.isFinishing }
    Host.returnResult(screen, main)
    println("capture -> ${Host.call(capture)}")
    println("pending -> ${Host.call(faces, "pending", "alice")}")
    // This file sits under the capture folder with a pose-suffixed name, like the files that the
    // module test expects discard to delete.
    val capture1 = File(main.cacheDir, "jalvemex-kyc-captures/ab/0f_LEFT.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
    println("discard -> ${Host.call(faces, "discard", listOf(capture1.toURI().toString()))}; file left: ${capture1.exists()}")

    // The photo sits in a subfolder of the share folder, because a photo directly in that folder
    // is refused.
    val photo = File(main.cacheDir, "jalvemex-photo-share/p1/front.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg") }
    println("sharePhotos -> ${Host.call("JalveMexPhotoShare", "sharePhotos", listOf(photo.toURI().toString()), "Share", "Listing 12")}")
    val chooser = shadowOf(main).nextStartedActivity
    @Suppress("DEPRECATION")
    println("  started ${chooser.action} of ${chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)}")
  }
}
