// Stand-in for ML Kit's InputImage: it keeps the luminance of a YUV_420_888 frame (its first plane)
// for the ZXing-backed BarcodeScanner. ZXing finds codes at any rotation, so none is applied.
package com.google.mlkit.vision.common

import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource

class InputImage private constructor(internal val luminance: LuminanceSource) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            return InputImage(PlanarYUVLuminanceSource(
                bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false))
        }
    }
}
