/*
 * Drives the app under Robolectric for the tests: it reaches the MainApplication and its
 * ExpoReactHost, starts the launcher activity and idles the main looper until a condition holds.
 * JavaScript calls come back as CompletableFutures, which call waits on and unwraps. A call that
 * starts a screen for result is followed by waitUntil on the started intent, then open, and then
 * returnResult once that screen is finishing.
 */
package com.jalvemex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.jalvemex.app.MainApplication
import expo.modules.ExpoReactHost
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the app's host, its JavaScript side and Android do around the code under test. */
object Host {
  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  val react get() = app.reactHost as ExpoReactHost

  /** Starts the app as the launcher does, from its launcher intent. */
  fun launch(): ActivityController<Activity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs create, start, postCreate, resume and visible in turn.
    return Robolectric.buildActivity(type, intent).setup()
  }

  /** Idles the main looper until the condition holds, giving background threads their turn. */
  fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      // idle() runs only tasks that are already due and does not move the looper clock, so delayed
      // posts need idleFor instead.
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(1)
    }
  }

  /** A JavaScript call: its value, or the error that rejects it. */
  fun call(module: String, function: String, vararg args: Any?): Any? = call(react.call(module, function, *args))

  fun call(promise: CompletableFuture<Any?>): Any? {
    waitUntil { promise.isDone }
    try {
      return promise.get()
    } catch (e: ExecutionException) {
      // Tests assert on the unwrapped cause, such as a CodedException from the module.
      throw e.cause!!
    }
  }

  /** Android starts the activity that [from] asked for; one that finishes in onCreate goes no further. */
  fun <T : Activity> open(from: Activity, type: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivity()).create().apply {
      if (!get().isFinishing) start().postCreate(null).resume().visible()
    }

  /** Android hands the finished activity's result back to the one that started it. */
  fun returnResult(from: Activity, to: Activity) {
    // The intent identifies the pending request. Taking it also empties the queue that open only
    // peeked at.
    val started = shadowOf(to).nextStartedActivityForResult
    shadowOf(to).receiveResult(started.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
  }
}
