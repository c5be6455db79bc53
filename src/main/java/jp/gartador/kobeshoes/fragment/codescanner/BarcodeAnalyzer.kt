/*
 * Turns each camera frame into decoded barcodes for the scanner screen. The format codes passed in
 * are mapped through FORMATS into ZXing's possible-format hint once; analyze() then decodes the
 * frame's luminance plane, maps the found format back to its code and posts a ScanResult to the
 * main thread. At most one barcode is reported per frame, and a frame without one still yields a
 * result with an empty list.
 */
package jp.gartador.kobeshoes.fragment.codescanner

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import barcode.BarcodeResult
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer

/** The barcodes found in one camera frame, with the frame's size. */
class ScanResult(val barcodes: List<BarcodeResult>, val imageWidth: Int, val imageHeight: Int)

/**
 * Reads the barcodes of the hinted formats (the scanner's format codes) in each camera frame with
 * ZXing, and hands each frame's result to the listener on the main thread.
 */
class BarcodeAnalyzer(hints: List<Int>, private val listener: (ScanResult) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        // Codes with no entry in FORMATS are dropped, so hints 1 and 3 give only CODE_128.
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to hints.mapNotNull { FORMATS[it] }))
    }

    override fun analyze(image: ImageProxy) {
        val plane = image.planes[0]
        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        // The first plane holds luminance; rowStride is the width of its data, which can exceed
        // the image width, and the crop keeps the visible width and height.
        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        val barcodes = try {
            val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            // Maps the ZXing format back to the scanner's code, for example QR_CODE to 256.
            val code = FORMATS.entries.first { it.value == result.barcodeFormat }.key
            listOf(BarcodeResult(result.text, code, bounds(result.resultPoints)))
        } catch (notFound: ReaderException) {
            emptyList()
        } finally {
            // Clears the reader's decode state whether or not a code was found, so the next frame
            // starts fresh.
            reader.reset()
        }
        val scan = ScanResult(barcodes, image.width, image.height)
        // The frame is closed before posting so the camera can deliver the next one; the result
        // holds only copied values, not the frame.
        image.close()
        Handler(Looper.getMainLooper()).post { listener(scan) }
    }

    private fun bounds(points: Array<ResultPoint>?): Rect? {
        // The bounds are the smallest rectangle around all result points: (10.6, 20) and (50.2,
        // 61.9) give Rect(10, 20, 50, 61), since toInt truncates.
        if (points.isNullOrEmpty()) return null
        return Rect(points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
            points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt())
    }

    companion object {
        /** The scanner's format codes and the formats they stand for. */
        private val FORMATS = mapOf(
            1 to BarcodeFormat.CODE_128, 2 to BarcodeFormat.CODE_39, 4 to BarcodeFormat.CODE_93,
            8 to BarcodeFormat.CODABAR, 32 to BarcodeFormat.EAN_13, 64 to BarcodeFormat.EAN_8,
            512 to BarcodeFormat.UPC_A, 1024 to BarcodeFormat.UPC_E, 2048 to BarcodeFormat.PDF_417,
            256 to BarcodeFormat.QR_CODE
        )
    }
}
