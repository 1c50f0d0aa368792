// Stand-in for CameraX's ProcessCameraProvider: there is no camera device here. Binding starts the
// use cases, unbinding stops them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
  private val bound = mutableListOf<UseCase>()

  /**
   * Ignores the owner and selector and returns nothing. CameraX's version follows the owner's
   * lifecycle and returns a Camera.
   */
  fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?) {
    useCases.filterNotNull().forEach {
      bound += it
      it.onBind()
    }
  }

  fun unbindAll() {
    bound.forEach { it.onUnbind() }
    bound.clear()
  }

  companion object {
    private val instance = ProcessCameraProvider()

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
  }
}
