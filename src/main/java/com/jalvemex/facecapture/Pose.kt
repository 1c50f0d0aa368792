/*
 * Head orientations that PoseGate checks yaw against.
 */
package com.jalvemex.facecapture

enum class Pose {
  STRAIGHT,
  LEFT,
  RIGHT
}
