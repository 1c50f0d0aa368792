// Stand-in for CameraX's UseCase: what a camera binds, started on binding and stopped on unbinding.
package androidx.camera.core

abstract class UseCase {
  internal open fun onBind() = Unit

  internal open fun onUnbind() = Unit
}
