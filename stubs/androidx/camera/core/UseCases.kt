// Stand-in for CameraX's use cases (androidx.camera.core), with only the members that MainActivity
// calls: there is no camera device here. ProcessCameraProvider feeds ImageAnalysis its frames.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /** There is no camera picture to show. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** One frame; closing it lets the camera deliver the next one. */
class ImageProxy internal constructor(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val onClose: () -> Unit
) : AutoCloseable {
    override fun close() = onClose()
}
