// Stand-in for CameraX's ImageAnalysis: while bound, it hands the analyzer a frame of the target
// size about every 100 ms of the main looper's clock, on the analyzer's executor. As with
// STRATEGY_KEEP_ONLY_LATEST, no new frame comes while the last one is open.
package androidx.camera.core

import android.os.Handler
import android.os.Looper
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class ImageAnalysis private constructor(private val resolution: Size) : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  private val handler = Handler(Looper.getMainLooper())
  private var executor: Executor? = null
  private var analyzer: Analyzer? = null
  @Volatile private var frameOpen = false

  private val nextFrame = object : Runnable {
    override fun run() {
      val target = analyzer
      val executor = executor
      if (target != null && executor != null && !frameOpen) {
        frameOpen = true
        executor.execute {
          target.analyze(ImageProxy(resolution.width, resolution.height) {
            frameOpen = false
            framesClosed.incrementAndGet()
          })
        }
      }
      handler.postDelayed(this, 100)
    }
  }

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  fun clearAnalyzer() {
    analyzer = null
  }

  override fun onBind() {
    handler.postDelayed(nextFrame, 100)
  }

  override fun onUnbind() = handler.removeCallbacks(nextFrame)

  class Builder {
    private var resolution = Size(640, 480)

    fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

    // The strategy is ignored here, whereas CameraX's builder applies it.
    fun setBackpressureStrategy(strategy: Int) = this

    fun build() = ImageAnalysis(resolution)
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0

    /** How many frames the analyzers have closed: a test waits on it to know a frame was seen. */
    val framesClosed = AtomicInteger()
  }
}
