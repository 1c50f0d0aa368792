// Stand-in for ML Kit's FaceDetector: every image shows the faces that are in front of the camera.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceDetector internal constructor() : Closeable {
  /**
   * Returns an already completed task, whereas ML Kit's detector completes its task asynchronously
   * after running its model on the image.
   */
  fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.faces)

  override fun close() = Unit
}
