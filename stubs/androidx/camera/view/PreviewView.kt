// Stand-in for CameraX's PreviewView: a plain dark view where the camera image would show.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ScaleType { FIT_CENTER }

  /**
   * This is never read here. CameraX's default is FILL_CENTER.
   */
  var scaleType = ScaleType.FIT_CENTER
  val surfaceProvider = object : Preview.SurfaceProvider {}

  init {
    setBackgroundColor(Color.DKGRAY)
  }
}
