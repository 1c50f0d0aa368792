// Stand-in for CameraX's CameraSelector: there is one camera here, and it faces the user.
package androidx.camera.core

class CameraSelector private constructor() {
  companion object {
    /**
     * This selector holds no lens filter, whereas CameraX's selects the front lens.
     */
    @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
  }
}
