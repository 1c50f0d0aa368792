// Stand-in for ML Kit's FaceDetectorOptions: the settings are taken and have no effect on the
// stand-in detector.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
  class Builder {
    fun setPerformanceMode(performanceMode: Int) = this

    fun setClassificationMode(classificationMode: Int) = this

    fun setMinFaceSize(minFaceSize: Float) = this

    fun enableTracking() = this

    fun build() = FaceDetectorOptions()
  }

  companion object {
    const val PERFORMANCE_MODE_ACCURATE = 2
    const val CLASSIFICATION_MODE_ALL = 2
  }
}
