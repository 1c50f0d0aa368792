/*
 * Gates capture frame by frame. observe() passes only with exactly one face, centeredAndLarge
 * true, roll within 15 degrees, a finished open-closed-open blink, and the requested pose held 750
 * ms on frames at most 300 ms apart. Timestamps must increase, and switching pose clears hold
 * progress but keeps a finished blink.
 */
package com.jalvemex.facecapture

import kotlin.math.abs

class PoseGate {
  private var blink = 0
  private var expected = Pose.STRAIGHT
  private var holdStarted = 0L
  private var matching = false
  private var observedAt = 0L

  fun observe(
    pose: Pose,
    faces: Int,
    headYaw: Float,
    headRoll: Float,
    leftOpen: Float?,
    rightOpen: Float?,
    centeredAndLarge: Boolean,
    now: Long
  ): Boolean {
    if (pose != expected) {
      expected = pose
      reset()
    }

    if (
      now <= observedAt ||
      !headYaw.isFinite() ||
      !headRoll.isFinite() ||
      faces != 1 ||
      !centeredAndLarge ||
      abs(headRoll) > 15f
    ) {
      // A rejected frame drops hold timing. The blink is cleared only if it had not completed yet.
      reset(!blinkComplete)
      return false
    }
    if (observedAt > 0L && now - observedAt > 300L) holdStarted = 0L
    observedAt = now

    // Blink steps 0→1 on open eyes, 1→2 on closed, and 2→3 on open again, counted only while yaw
    // is within 12 degrees.
    if (!blinkComplete && abs(headYaw) <= 12f && leftOpen != null && rightOpen != null && leftOpen.isFinite() && rightOpen.isFinite()) {
      val open = leftOpen > .7f && rightOpen > .7f
      val closed = leftOpen < .25f && rightOpen < .25f
      if (blink == 0 && open) blink = 1
      else if (blink == 1 && closed) blink = 2
      else if (blink == 2 && open) blink = 3
    }

    matching = blinkComplete && poseMatches(pose, headYaw, headRoll)
    if (!matching) holdStarted = 0L
    else if (holdStarted == 0L) holdStarted = now
    return allowed(now)
  }

  /**
   * Example: a hold from 1000 ms with a last frame at 1700 passes at 1750 but fails at 2010.
   */
  fun allowed(now: Long): Boolean =
    matching && observedAt > 0L && now >= observedAt && now - observedAt <= 300L && holdStarted > 0L && now - holdStarted >= 750L

  val blinkComplete: Boolean get() = blink == 3

  fun reset(resetBlink: Boolean = false) {
    if (resetBlink) blink = 0
    holdStarted = 0L
    observedAt = 0L
    matching = false
  }

  companion object {
    fun poseMatches(pose: Pose, yaw: Float, roll: Float) =
      yaw.isFinite() && roll.isFinite() && abs(roll) <= 15f && when (pose) {
        Pose.STRAIGHT -> abs(yaw) <= 12f
        Pose.LEFT -> yaw in 22f..50f
        Pose.RIGHT -> yaw in -50f..-22f
      }
  }
}
