// Stand-in for CameraX's ImageCaptureException: a photo that could not be saved.
package androidx.camera.core

/**
 * This exception has no error code, unlike CameraX's, whose constructor takes one first.
 */
class ImageCaptureException(message: String?, cause: Throwable?) : Exception(message, cause)
