// Stand-in for ML Kit's InputImage: the size and rotation of an image to look for faces in.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.media.Image
import android.net.Uri
import java.io.IOException

/**
 * Holds only size and rotation, with no pixels, unlike ML Kit's InputImage, which carries the
 * image data to the detector.
 */
class InputImage private constructor(val width: Int, val height: Int, val rotationDegrees: Int) {
  companion object {
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image.width, image.height, rotationDegrees)

    /** Reads the photo's size from the file. */
    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, imageUri: Uri): InputImage {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      context.contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it, null, bounds) }
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $imageUri")
      return InputImage(bounds.outWidth, bounds.outHeight, 0)
    }
  }
}
