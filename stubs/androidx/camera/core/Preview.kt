// Stand-in for CameraX's Preview: there is no camera image to show, so it draws nothing.
package androidx.camera.core

class Preview private constructor() : UseCase() {
  interface SurfaceProvider

  /**
   * The provider is ignored here, whereas CameraX streams frames to it.
   */
  fun setSurfaceProvider(surfaceProvider: SurfaceProvider) = Unit

  class Builder {
    fun build() = Preview()
  }
}
