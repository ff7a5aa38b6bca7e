// Stand-in for CameraX's ProcessCameraProvider: there is no camera device here. Its camera shows, as
// frames, the PNG or JPEG files that the system property camera.frames names (one file, or a folder
// of them taken in name order), each once, as YUV_420_888 images whose first plane holds the
// picture's luminance. When the setting names no image there is no camera.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private var binding: Binding? = null

    fun unbindAll() {
        binding?.active = false
        binding = null
    }

    /**
     * The selector is ignored. Any camera.frames image counts as a camera, and a missing one makes
     * require throw IllegalArgumentException, as real CameraX does when no camera matches. Only
     * the first ImageAnalysis is fed; Preview is not bound.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val setting = File(System.getProperty("camera.frames") ?: "")
        val files = if (setting.isDirectory) setting.listFiles()!!.sortedBy { it.name } else listOf(setting)
        val frames = ArrayDeque(files.filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES })
        require(frames.isNotEmpty()) { "No camera matches $selector: camera.frames names no image" }
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        binding = Binding(owner, frames, analysis).also { owner.lifecycle.addObserver(it) }
    }

    /** Hands the analyzer one frame at a time while the owner is started, the next once it is closed. */
    private class Binding(
        val owner: LifecycleOwner,
        val frames: ArrayDeque<File>,
        val analysis: ImageAnalysis?
    ) : LifecycleEventObserver {
        var active = true
        private var frameOpen = false
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = deliverNext()

        private fun deliverNext() {
            val analyzer = analysis?.analyzer ?: return
            if (!active || frameOpen || frames.isEmpty() ||
                !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
            frameOpen = true
            val frame = frames.removeFirst()
            analysis.executor!!.execute {
                // Rotation is always reported as 0, where a real camera reports its sensor
                // rotation. Frames also end once the files run out.
                analyzer.analyze(ImageProxy(FrameImage(frame), ImageInfo(0)) {
                    mainHandler.post { frameOpen = false; deliverNext() }
                })
            }
        }
    }

    private class FrameImage(file: File) : Image() {
        private val picture = ImageIO.read(file)
        private val planes: Array<Plane>

        init {
            val luminance = ByteArray(width * height) { i ->
                val rgb = picture.getRGB(i % width, i / width)
                (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
            }
            val chromaWidth = (width + 1) / 2
            val chroma = { FramePlane(ByteArray(chromaWidth * ((height + 1) / 2)) { -128 }, chromaWidth) }
            planes = arrayOf(FramePlane(luminance, width), chroma(), chroma())
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth(): Int = picture.width
        override fun getHeight(): Int = picture.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class FramePlane(private val bytes: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        private val IMAGE_TYPES = setOf("png", "jpg", "jpeg")
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
