// Stand-in for ML Kit's FaceDetection. Its model can't be had here, so the faces in front of the
// camera are a list that a test or a try sets, standing in for the person; with none set, no face
// is seen.
package com.google.mlkit.vision.face

object FaceDetection {
  @Volatile
  var faces: List<Face> = emptyList()

  fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
