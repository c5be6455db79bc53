package barcode

import android.graphics.Rect

/** A barcode found in a camera frame: its text, its format code and where it lies in the frame. */
class BarcodeResult(private val value: String?, private val formatCode: Int, val boundingBox: Rect?) {
    /**
     * The value may be null, as may boundingBox.
     */
    fun rawValue(): String? = value

    fun format(): Int = formatCode
}
