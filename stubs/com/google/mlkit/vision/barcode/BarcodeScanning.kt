// Small replacement for ML Kit's barcode scanning, whose engine is native Android code that can't load
// on the JVM: it hands the decoding to ZXing, which reads every barcode in the image.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    @Volatile private var closed = false

    /** Decodes on a background thread; an image with no barcode gives an empty list. Fails once closed. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(decoder) {
        check(!closed) { "This scanner is already closed" }
        try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(image.luminance)))
                .map { Barcode(it.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    fun close() {
        closed = true
    }

    private companion object {
        val decoder = Executors.newSingleThreadExecutor()
    }
}

class Barcode internal constructor(val rawValue: String?)
