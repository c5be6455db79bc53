/*
 * Decides whether a detected barcode sits in a thin vertical band at the centre of the view and
 * can mark barcode centres with red dots. setScanResult must run first: it derives scaleX/scaleY
 * from the view size and the camera image size, then stores the barcodes. hasCodeInScanArea and
 * onDraw both use those scales to map each bounding box into view pixels.
 */
package jp.gartador.kobeshoes.fragment.codescanner

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import barcode.BarcodeResult

class BarcodeOverlay @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = -1) : View(context, attr, defStyleAttr) {

    // 描画するバーコードの結果
    private var scanResults: List<BarcodeResult> = listOf()

    // 画面の拡大率
    private var scaleX: Float = 1f
    private var scaleY: Float = 1f

    // スキャン領域（画面中央の縦帯）の範囲
    private val scanAxis = 20f
    /**
     * scanAxis is the top and bottom margin in pixels, and scanAxisLength is the half-width, so
     * the band is 20 px wide.
     */
    private val scanAxisLength = 10f
    /**
     * Recomputed on every access from the current width and height. For a 1080 px wide view the
     * band spans x 530 to 550.
     */
    private val scanAreaRect: RectF
        get() {
            // Uses integer division, so a 1081 px width also gives 540.
            val centerX = width / 2
            val centerY = height / 2
            return RectF(
                centerX.toFloat() - scanAxisLength, scanAxis,
                centerX.toFloat() + scanAxisLength, height.toFloat() - scanAxis
            )
        }

    private val isPortrait: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** Paint for drawing graphics  */
    private val paint: Paint = Paint(/*flags=*/Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.FILL
    }

    private fun Rect.toScreenRect(): RectF =
        RectF(scaleWidth(left.toFloat()), scaleHeight(top.toFloat()),
                scaleWidth(right.toFloat()), scaleHeight(bottom.toFloat()))

    /**
     * Tests only x, with strict bounds; y is ignored, so a centre anywhere in the band's
     * horizontal range counts.
     */
    private fun RectF.contains(point: PointF): Boolean {
        return this.left < point.x && point.x < this.right
    }

    // カメラ画像の座標を画面の座標に変換する
    private fun scaleWidth(width: Float) = width * scaleX
    private fun scaleHeight(height: Float) = height * scaleY

    // スキャン領域内にバーコードの中心があるか判定する
    fun hasCodeInScanArea():Boolean {
        // Returns false when there are no results or when every bounding box is null.
        scanResults.forEach {
            it.boundingBox?.let { b ->
                val rect = b.toScreenRect()
                val centerX = rect.left + (rect.right - rect.left) / 2
                val centerY = rect.top + (rect.bottom - rect.top) / 2
                val barcodeCenterPoint = PointF(centerX, centerY)

                // Any result whose centre lies in the scan area decides the outcome; the others are
                // skipped.
                if (scanAreaRect.contains(barcodeCenterPoint)) return true
            }
        }

        return false
    }

    /**
     * In portrait the image's width runs along the view's height, so the axes are swapped. For
     * example, a 1080×1920 view with a 1280×720 image gives scaleY = 1920/1280 = 1.5 and scaleX =
     * 1080/720 = 1.5.
     */
    fun setScanResult(scanResult: ScanResult) {
        if (isPortrait) {
            scaleY = height.toFloat() / scanResult.imageWidth
            scaleX = width.toFloat() / scanResult.imageHeight
        } else {
            scaleY = height.toFloat() / scanResult.imageHeight
            scaleX = width.toFloat() / scanResult.imageWidth
        }

        // Replaces the previous results rather than merging with them.
        scanResults = scanResult.barcodes
        invalidate()
    }

    // 検出したバーコードの中心に丸印を描画する
    private var drawBoxes:Boolean = false
    /**
     * Dots of radius 16 px are drawn only while drawBoxes is true.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (drawBoxes) {
            scanResults?.forEach {
                it.boundingBox?.let {b ->
                    val rect = b.toScreenRect()
                    canvas.drawCircle(rect.left + (rect.right - rect.left) / 2, rect.top + (rect.bottom - rect.top) / 2, 16f, paint)
                }
            }
        }


    }
}
