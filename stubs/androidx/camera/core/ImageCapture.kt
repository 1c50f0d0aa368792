// Stand-in for CameraX's ImageCapture: there is no camera sensor, so a photo is a JPEG of the
// target size, written to the output file; the callback runs on the given executor.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor(private val resolution: Size) : UseCase() {
  fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
    // This saves on the calling thread before returning, whereas CameraX saves in the background.
    try {
      val photo = Bitmap.createBitmap(resolution.width, resolution.height, Bitmap.Config.ARGB_8888)
      FileOutputStream(outputFileOptions.file).use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      executor.execute { callback.onImageSaved(OutputFileResults()) }
    } catch (e: IOException) {
      executor.execute { callback.onError(ImageCaptureException(e.message, e)) }
    }
  }

  interface OnImageSavedCallback {
    fun onImageSaved(result: OutputFileResults)

    fun onError(error: ImageCaptureException)
  }

  class OutputFileOptions private constructor(val file: File) {
    class Builder(private val file: File) {
      fun build() = OutputFileOptions(file)
    }
  }

  class OutputFileResults

  class Builder {
    private var resolution = Size(480, 640)

    /**
     * The mode is ignored here, whereas CameraX uses it to weigh latency against quality.
     */
    fun setCaptureMode(captureMode: Int) = this

    fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

    fun build() = ImageCapture(resolution)
  }

  companion object {
    const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
  }
}
