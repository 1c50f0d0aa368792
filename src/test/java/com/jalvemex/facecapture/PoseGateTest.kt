/*
 * Feeds PoseGate frames with explicit millisecond timestamps to pin down its blink, hold and pose
 * rules.
 */
package com.jalvemex.facecapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PoseGateTest {
  /**
   * Returns what observe returns, which is true once the shot may be taken.
   */
  private fun PoseGate.see(now: Long, yaw: Float = 0f, eyes: Float = .9f, faces: Int = 1, roll: Float = 0f) =
    observe(Pose.STRAIGHT, faces, yaw, roll, eyes, eyes, true, now)

  /** Open, closed, open: the hold starts with the last frame, at 300. */
  private fun blinked() = PoseGate().apply {
    see(100)
    see(200, eyes = .1f)
    see(300)
  }

  @Test
  fun blinkCountsOpenClosedOpenOnlyWhileFacingStraight() {
    val gate = PoseGate()
    gate.see(100, eyes = .1f)
    gate.see(200)
    // The eyes are closed here but the face is turned 30°, so this frame is not straight and
    // starts no blink.
    gate.see(300, eyes = .1f, yaw = 30f)
    gate.see(400)
    assertFalse(gate.blinkComplete)
    gate.see(500, eyes = .1f)
    gate.see(600)
    assertTrue(gate.blinkComplete)
  }

  @Test
  fun passesAfterThePoseIsHeld750msWithFramesAtMost300msApart() {
    val gate = blinked()
    // The hold starts at 300. At 1000 it is 700 ms in, which is too short, and at 1100 it is 800
    // ms in, which passes. Checking at 1401 is 301 ms after the last frame, one millisecond over
    // the limit.
    assertEquals(listOf(false, false, false, true), listOf(600L, 900L, 1000L, 1100L).map { gate.see(it) })
    assertFalse(gate.allowed(1401))

    val gapped = blinked()
    gapped.see(500)
    // The frame at 900 comes 400 ms after the one at 500, which is over 300, so the hold restarts
    // there and passes exactly 750 ms later, at 1650.
    assertEquals(listOf(false, false, false, true), listOf(900L, 1100L, 1400L, 1650L).map { gapped.see(it) })
  }

  @Test
  fun anInvalidFrameDropsTheHoldAndAPartialBlinkButKeepsACompletedOne() {
    val gate = blinked()
    assertFalse(gate.see(600, faces = 2))
    assertTrue(gate.blinkComplete)
    // The hold restarts at 700 and passes 750 ms later, at 1450.
    assertEquals(listOf(false, false, false, true), listOf(700L, 1000L, 1300L, 1450L).map { gate.see(it) })

    val partial = PoseGate()
    partial.see(100)
    // The frame with no face drops the open eyes seen at 100, so closed then open does not make a
    // blink.
    partial.see(200, faces = 0)
    partial.see(300, eyes = .1f)
    partial.see(400)
    assertFalse(partial.blinkComplete)
  }

  @Test
  fun poseRangesAndRoll() {
    val cases = listOf(
      Triple(Pose.STRAIGHT, 12f, true), Triple(Pose.STRAIGHT, 12.5f, false),
      Triple(Pose.LEFT, 22f, true), Triple(Pose.LEFT, 50f, true), Triple(Pose.LEFT, 21f, false), Triple(Pose.LEFT, 51f, false),
      Triple(Pose.RIGHT, -22f, true), Triple(Pose.RIGHT, -50f, true), Triple(Pose.RIGHT, -21f, false), Triple(Pose.RIGHT, 30f, false),
      Triple(Pose.STRAIGHT, Float.NaN, false)
    )
    cases.forEach { (pose, yaw, matches) -> assertEquals("$pose $yaw", matches, PoseGate.poseMatches(pose, yaw, 0f)) }
    assertTrue(PoseGate.poseMatches(Pose.LEFT, 30f, 15f))
    assertFalse(PoseGate.poseMatches(Pose.LEFT, 30f, -15.5f))
  }
}
