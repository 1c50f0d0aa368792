// Stand-in for ML Kit's Face: a face as the detector reports it.
package com.google.mlkit.vision.face

import android.graphics.Rect

/**
 * Has only these five fields, while ML Kit's Face also reports landmarks, contours, a tracking id
 * and a smiling probability.
 */
class Face(
  val boundingBox: Rect,
  val headEulerAngleY: Float,
  val headEulerAngleZ: Float,
  val leftEyeOpenProbability: Float?,
  val rightEyeOpenProbability: Float?
)
