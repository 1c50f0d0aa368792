// Stand-in for CameraX's ImageProxy: a camera frame with rotation 0. Its image carries only the
// frame's size, since face detection here needs no pixels.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image

class ImageProxy(val width: Int, val height: Int, private val onClose: () -> Unit) : AutoCloseable {
  class ImageInfo(val rotationDegrees: Int)

  val imageInfo = ImageInfo(0)

  @get:ExperimentalGetImage
  val image: Image? = FrameImage(width, height)

  override fun close() = onClose()

  private class FrameImage(private val frameWidth: Int, private val frameHeight: Int) : Image() {
    override fun getFormat() = ImageFormat.YUV_420_888

    override fun getWidth() = frameWidth

    override fun getHeight() = frameHeight

    override fun getTimestamp() = 0L

    override fun getTransform() = 0

    override fun getScalingMode() = 0

    /**
     * There are no planes, so pixel reads find nothing, unlike with a CameraX frame.
     */
    override fun getPlanes() = emptyArray<Plane>()

    override fun close() = Unit
  }
}
