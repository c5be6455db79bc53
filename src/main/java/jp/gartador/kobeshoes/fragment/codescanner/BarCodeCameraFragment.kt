/*
 * Shows a rear-camera preview, scans its frames for barcodes and sends a detected code to another
 * screen, chosen by the fragment's arguments and stored settings. onCreate reads the arguments and
 * the format setting into decoderType and the flags, and onCreateView builds the views. onResume
 * checks the camera permission; once it is granted, initCameraProvider and bindCameraUseCases
 * attach a preview and an analyzer. Each analyzer result updates the overlay and, when a code lies
 * in the scan area, goes to onBarcodesDetected. That method first offers the code to
 * handleScanResult and otherwise applies the member-card or card-number rules, using isDecoding to
 * keep a second code out while one is in progress.
 */
package jp.gartador.kobeshoes.fragment.codescanner

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import barcode.BarcodeResult
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.common.method.BitmapScaler
import app.storage.AppPreferences
import app.storage.BarcodeValidator
import app.storage.ResourceUtil
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * バーコード カメラフラグメント
 */
class BarCodeCameraFragment : AbstractCommonFragment() {
    /**
     * Set in onCreate by casting the hosting activity, so a host that is not a RootActivityImpl
     * fails there with a ClassCastException; later code dereferences it with !!.
     */
    private var rootActivity: RootActivityImpl? = null

    /** パーミッション取得要求していたか */
    private var isAskingPermission = false

    /** Omiseのエラーメッセージ */
    private var solvilixErrorMessage: String? = null

    /**
     * Set only when the format setting is "0", and read only in the multiCardMode branch, where it
     * lets a code of any format through.
     */
    private var skipCodeDecoderType = false

    /**
     * Raised when a detected code starts being processed; it is cleared at the end of an unhandled
     * loop pass or by the OK button of the format-error dialog, so while it is true every later
     * detection is ignored.
     */
    private var isDecoding = false
    /**
     * Both views are assigned in setupViews, which runs from onCreateView; bindCameraUseCases
     * reads them, so the camera must not be bound before the view exists.
     */
    private lateinit var cameraPreviewView: PreviewView
    private lateinit var graphicOverlay: BarcodeOverlay
    /**
     * Built and moved to CREATED in onCreate; stopped before each navigation and in onStop, and
     * moved to RESUMED at the end of onResume.
     */
    private lateinit var customLifecycle: CustomLifecycle

    /** 画像解析用スレッド */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** CameraX *  */
    private var cameraController: Camera? = null
    /**
     * Filled in by initCameraProvider's listener; bindCameraUseCases throws if it is still null.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    /** コードリーダー デコードタイプ */
    private var decoderType = 1

    /**
     * 16:9か4:3のアスペクト比を取得
     */
    private fun selectAspectRatio(width: Int, height: Int): Int {
        // Long side over short side, so portrait and landscape give the same value, e.g. 2340x1080
        // gives about 2.17.
        val previewSize = Math.max(width, height).toDouble() / Math.min(width, height)
        // Picks whichever standard ratio is nearer: for 2.17 the distance to 4:3 is 0.83 and to
        // 16:9 is 0.39, so 1 is returned; a square display (1.0) gives 0, and an exact tie also
        // gives 0 because the comparison is strict.
        return if (Math.abs(previewSize - RATIO_4_3_VALUE) > Math.abs(previewSize - RATIO_16_9_VALUE)) {
            1 // 16:9
        } else 0 // 4:3
    }

    private fun bindCameraUseCases() {
        // Shadows the field so the rest of the method works with a non-null local.
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        // リアカメラを使用する
        val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        val preview = Preview.Builder()
            .build()

        // Connects the preview use case to the PreviewView assigned in setupViews.
        preview.setSurfaceProvider(cameraPreviewView.getSurfaceProvider())

        // アスペクト比計算の為ディスプレイのサイズ(width, height)を取得
        val displayMetrics = DisplayMetrics()
        // Uses the real display size, including system bars, so the ratio matches the full screen.
        cameraPreviewView.display.getRealMetrics(displayMetrics)
        val aspectRatio = selectAspectRatio(displayMetrics.widthPixels, displayMetrics.heightPixels)

        // The hint list is replaced by the single value 256 only when decoderType is 256, which in
        // the shown code happens only through the QR_CODE argument in onCreate.
        val hints = listOf(1, 2, 4, 8, 64, 32, 512, 1024, 2048).let { if (decoderType == 256) listOf(256) else it }

        // 画像解析のユースケースを生成
        val builder = ImageAnalysis.Builder()
        // With keep-only-latest, frames that arrive while the analyzer is busy are dropped, and
        // only the newest one waits.
        val imageAnalysis = builder
            .setTargetAspectRatio(aspectRatio)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // カメラ スキャン時の処理
        imageAnalysis.setAnalyzer(analysisExecutor,
            BarcodeAnalyzer(hints) { results ->
                graphicOverlay.setScanResult(results)

                // setScanResult runs first for every result, including an empty one, so the
                // scan-area check below works on the result just passed to the overlay.
                if (results.barcodes.isNotEmpty()) {
                    // Codes outside the scan area are drawn but never passed on.
                    if (graphicOverlay.hasCodeInScanArea()) { // スキャンエリア範囲内のバーコードがあるか
                        onBarcodesDetected(results.barcodes)
                    }
                }
            }
        )

        // カメラ関連バインドを全て外す
        cameraProvider.unbindAll()

        // バインド
        try {
            // The fragment itself is the lifecycle owner here, so the camera follows the
            // fragment's lifecycle; customLifecycle keeps its own separate registry.
            cameraController = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageAnalysis
            )
        } catch (exc: Exception) {
            // On a bind failure only a toast is shown, and cameraController keeps its previous
            // value.
            Toast.makeText(rootActivity!!, getString(R.string.error_camera_launch_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * バーコードフォーマット設定を読み込む
     */
    private fun loadBarcodeFormatSetting() {
        val barcodeFormat = RootActivityImpl.firstLaunchCache.barcodeType
        // Values other than "0" to "4" leave decoderType at its default 1 and the skip flag false;
        // "0" sets only the skip flag and leaves decoderType unchanged.
        when (barcodeFormat) {
            "0" -> skipCodeDecoderType = true
            "1" -> decoderType = 32
            "2" -> decoderType = 8
            "3" -> decoderType = 2
            "4" -> decoderType = 64
        }
    }

    /**
     * バーコードスキャン結果を処理する
     */
    private fun handleScanResult(result: BarcodeResult?): Boolean {
        // A null or empty solvilixErrorMessage means this method handles nothing and returns false,
        // so callers fall back to their own paths. The cancel button and onBarcodesDetected both
        // depend on that.
        if (TextUtils.isEmpty(solvilixErrorMessage)) {
            // Returning false hands the code back to the caller's own rules.
            return false
        }
        val resultString = when {
            // A null result comes from the cancel button and is sent on as an empty string.
            result == null -> ""
            // When the format check is skipped, any format is passed on as it is.
            RootActivityImpl.secondLaunchCache.isFormatCheckSkipped() -> result.rawValue()
            // A format mismatch shows a non-cancelable dialog and returns true without clearing
            // isDecoding, so scanning stays blocked until OK is pressed.
            result.format() != decoderType -> {
                customLifecycle.stop()
                val message = getString(R.string.dialog_error_title)
                val errorMessage = getString(R.string.dialog_error_message_barcode_format)
                val button = getString(R.string.dialog_button_ok)
                AlertDialog.Builder(rootActivity!!).setTitle(message)
                    .setMessage(errorMessage)
                    .setPositiveButton(button) { _, _ ->
                        isDecoding = false
                        // OK clears isDecoding and restarts customLifecycle before the next
                        // detection is accepted.
                        customLifecycle.start()
                    }.show().setCancelable(false)
                return true
            }

            else -> result.rawValue()
        }

        // On a match or a cancel, the message and the result are packed together so the receiving
        // screen gets both keys.
        customLifecycle.stop()
        val data = Bundle()
        data.putString("SOLVILIX_MESSAGE", solvilixErrorMessage)
        data.putString("BARCODE_RESULT", resultString)
        rootActivity!!.navigate(
            fragmentTag, "move_returns_result_barcode_to_fragment_web", data
        )
        // The result navigation is issued first, and the page_back request comes after it.
        callback.navigate("BarCodeCameraFragment", "page_back", null)
        return true
    }

    /**
     * 画面上のコンテンツの初期化を行う
     */
    private fun setupViews(view: View) {
        // 背景画像 セット
        val centerGuide = view.findViewById<ImageView>(R.id.barcode_background)
        // Images are read from the common URL root plus the member folder, e.g. root + "member/" +
        // "reader_frame.png".
        val fullPath =
            AppPreferences.getInstance(rootActivity!!.applicationContext).urlCommon + COMMON_PATH
        val file = File(fullPath + BARCODE_BACKGROUND_FILE_NAME)
        cameraPreviewView = view.findViewById(R.id.preview_view)
        graphicOverlay = view.findViewById(R.id.graphic_overlay)

        var bitmap = ResourceUtil.loadBitmap(file.absolutePath)
        // Scaling runs only when the activity's factor differs from 1.0; a 200x100 image with
        // factor 1.5 becomes 300x150.
        if (rootActivity!!.scaleFactor != ROOT_SCALE_FACTOR) {

            val resizeWidth =
                bitmap.width.toFloat() * rootActivity!!.scaleFactor.toFloat()
            val resizeHeight =
                bitmap.height.toFloat() * rootActivity!!.scaleFactor.toFloat()
            bitmap = BitmapScaler.scaleBitmap(
                bitmap, resizeWidth.toDouble(),
                resizeHeight.toDouble()
            )
        }
        centerGuide.setImageBitmap(bitmap)

        val btnLeft = view.findViewById<ImageButton>(R.id.cancel)
        val fullLeftBtnPath =
            AppPreferences.getInstance(rootActivity!!.applicationContext).urlCommon + COMMON_PATH
        val leftBtnFile =
            File(fullLeftBtnPath + CANCEL_BUTTON_FILE_NAME)

        // The cancel image is loaded and scaled by the same rule as the background.
        var bitmapLeftBtn = ResourceUtil.loadBitmap(leftBtnFile.absolutePath)
        if (rootActivity!!.scaleFactor != ROOT_SCALE_FACTOR) {

            val resizeWidth =
                bitmapLeftBtn.width.toFloat() * rootActivity!!.scaleFactor.toFloat()
            val resizeHeight =
                bitmapLeftBtn.height.toFloat() * rootActivity!!.scaleFactor.toFloat()
            bitmapLeftBtn = BitmapScaler.scaleBitmap(
                bitmapLeftBtn, resizeWidth.toDouble(),
                resizeHeight.toDouble()
            )
        }
        btnLeft.setImageBitmap(bitmapLeftBtn)

        // 左ボタン押下
        btnLeft.setOnClickListener {
            // With a message set, cancel returns an empty result through handleScanResult; without
            // one, it stops customLifecycle and sends the navigation_left request.
            if (!handleScanResult(null)) {
                customLifecycle.stop()
                callback.navigate(
                    "NavigationFragment",
                    "navigation_left",
                    1
                )
            }
        }
    }

    /**
     * カメラのパーミッションが許可されているか
     *
     * @return true = 許可 false = 未許可
     */
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            rootActivity!!,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun startCameraIfPermitted() {
        if (hasCameraPermission()) {
            // Camera setup starts only once the permission check passes, which onResume also tests
            // before calling this.
            initCameraProvider()
        }
    }

    /**
     * ProcessCameraProvider の初期化を行う
     */
    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(rootActivity!!)
        // The listener runs on the main executor after the future completes, so get() returns
        // without waiting and binding happens on the main thread.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(rootActivity!!))
    }

    /**
     * カメラスキャン時の処理
     */
    fun onBarcodesDetected(barcodes: List<BarcodeResult>) {
        // スキャン時１回のみの処理
        barcodes.forEach { barcode ->
            // 別スレッドでバーコード検出している為、バーコード検出時の処理中の場合無視する
            if (isDecoding) {
                // Inside forEach, this return leaves onBarcodesDetected itself, not just this
                // element.
                return
            }
            // A barcode that is not handled sets isDecoding back to false at the end of the loop;
            // after a format error, the dialog's OK button does.
            isDecoding = true

            // バーコード結果を処理
            if (handleScanResult(barcode)) {
                // handleScanResult has taken the code, so no other rule runs.
                return
            }

            // In multiCardMode the code must match decoderType unless the skip flag is set, and a
            // null raw value falls through to the next barcode.
            if (rootActivity!!.multiCardMode) {
                // 会員カード読取
                if (skipCodeDecoderType || barcode.format() == decoderType) {
                    var memberResult = barcode.rawValue()
                    if (memberResult != null) {
                        customLifecycle.stop()

                        // 先頭・末尾の文字が対象の場合トリムする
                        if (barcode.format() == 8
                            && !RootActivityImpl.firstLaunchCache.isBarcodeTrimDisabled()
                        ) {
                            // Head and tail are checked separately, so if both end characters are
                            // trim targets, "A1234B" becomes "1234".
                            val head = memberResult.take(1)
                            val tail = memberResult.takeLast(1)
                            val bcv = BarcodeValidator
                            if (bcv.isTrimTarget(head)) {
                                memberResult = memberResult.drop(1)
                            }
                            if (bcv.isTrimTarget(tail)) {
                                memberResult = memberResult.dropLast(1)
                            }
                        }

                        // A string resource picks the route; with "0" the number is sent with
                        // ",-1," appended, e.g. "1234,-1,".
                        if (getString(R.string.open_input_barcode_flg) == "0") {
                            // 会員番号読み取り処理へ遷移
                            val memberWithConfirmation = "$memberResult,-1,"
                            rootActivity!!.navigate(
                                fragmentTag,
                                "insert_membership_number",
                                memberWithConfirmation
                            )
                        } else {
                            rootActivity!!.navigate(
                                fragmentTag,
                                "move_member_barcode",
                                memberResult
                            )
                        }
                        return
                    }
                }
            } else {
                // With useEan13, codes of format 512, 8 or 32 are taken whatever decoderType is.
                if (rootActivity!!.useEan13) {
                    if (barcode.format() == 512
                        || barcode.format() == 8
                        || barcode.format() == 32
                    ) {
                        var ean13result = barcode.rawValue()

                        if (ean13result != null) {
                            // A 12-character value gets a leading zero, so "123456789012" is
                            // stored as "0123456789012".
                            if (ean13result.length == 12) {
                                ean13result = "0" + barcode.rawValue()
                            }
                            // 次の画面へ
                            customLifecycle.stop()
                            RootActivityImpl.primaryTracker.setCardNumber(ean13result)
                            callback.navigate(
                                fragmentTag,
                                "update_card_number",
                                "InputBarcode"
                            )
                            return
                        }
                    }
                }
                else if (barcode.format() == decoderType) {
                    // 指定フォーマットのコードを取得後の処理
                    var barcodeResult = barcode.rawValue()
                    // Otherwise only the configured format is taken, padded by the same
                    // 12-character rule before it is stored.
                    if (barcodeResult != null) {
                        if (barcodeResult.length == 12) {
                            barcodeResult = "0" + barcode.rawValue()
                        }
                        customLifecycle.stop()
                        // 次の画面へ
                        RootActivityImpl.primaryTracker.setCardNumber(barcodeResult)
                        callback.navigate(
                            fragmentTag,
                            "update_card_number",
                            "InputBarcode"
                        )
                        return
                    }
                }
            }
            // Reached only when no rule took this code, so the next barcode in the list gets its
            // turn.
            isDecoding = false
        }
    }

    // region Override
    override fun onCreate(savedInstanceState: Bundle?) {
        // The steps below depend on one another: the arguments are read first, then the stored
        // format, and the QR override comes last so it wins over the stored setting.
        super.onCreate(savedInstanceState)

        // fragmentTag must be set before navigate uses it as the source name.
        fragmentTag = "BarCodeCameraFragment"
        // Activity
        rootActivity = activity as RootActivityImpl

        // 引数有りの場合
        val bundle = arguments
        if (bundle != null) {
            // solvilixErrorMessage is set only when the key is present; otherwise it stays null
            // and handleScanResult passes every code back to the caller's rules.
            if (bundle.containsKey("SOLVILIX_MESSAGE")) {
                this.solvilixErrorMessage =
                    bundle.getString("SOLVILIX_MESSAGE")
            }
        }
        loadBarcodeFormatSetting()
        // A QR scan (move_qrcode) reads QR codes only, and takes them as its format.
        if (bundle?.getBoolean("QR_CODE") == true) decoderType = 256

        //カスタムライフサイクル生成
        customLifecycle = CustomLifecycle(requireActivity().lifecycle)
        // The registry starts in CREATED so the later resume, stop and start calls have a starting
        // state.
        customLifecycle.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The progress indicator covers only the synchronous inflation and image loading in
        // setupViews.
        rootActivity!!.showProgress(true)
        //コンテンツ描画
        val view = inflater.inflate(R.layout.fragment_barcode, container, false)

        //パーツセットアップ
        setupViews(view)

        rootActivity!!.showProgress(false)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread from taking new work once the fragment is destroyed.
        analysisExecutor.shutdown()
    }

    override fun onResume() {
        super.onResume()

        // Returns early when onCreate has not set the activity, skipping the footer, permission
        // and lifecycle steps.
        if (rootActivity == null) return

        // 通信中フラグ初期化
        rootActivity!!.resetBusyFlag()

        // フッター・ボタン
        val navigation = rootActivity!!.mainFragment
        if (navigation != null) {
            navigation.updateLeftButton(0)
            navigation.setLeftClickListener(0)
            navigation.updateRightButton(2)
            navigation.setRightClickListener(2)
        }

        // フラグメントを非表示にする
        if (rootActivity!!.mainFragment2 != null) {
            // Other visible fragments are hidden only when a second main fragment exists.
            rootActivity!!.setFragmentVisible(false)
        }

        // カメラ許可の確認
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // The camera is started here only when the permission is already held; after the user
        // grants it, a later onResume reaches startCameraIfPermitted.
        if (!hasCameraPermission()) {
            // When a rationale is due, the permission is requested on every resume; otherwise
            // isAskingPermission allows only one request until onStart clears it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.CAMERA
                )
            ) {
                // 未許可の場合、再度権限を要求
                isAskingPermission = true
                ActivityCompat.requestPermissions(
                    requireActivity(), permissions,
                    rootActivity!!.requestCameraUsage
                )
            } else {
                if (!isAskingPermission) {
                    isAskingPermission = true
                    ActivityCompat.requestPermissions(
                        requireActivity(), permissions,
                        rootActivity!!.requestCameraUsage
                    )
                }
            }
        } else {
            startCameraIfPermitted()
        }

        // Runs on every resume, whatever the permission state.
        customLifecycle.resume()
    }

    override fun onStart() {
        super.onStart()
        // Clearing the flag here allows a new permission request after the fragment has been
        // stopped and started again.
        isAskingPermission = false
    }

    override fun onStop() {
        super.onStop()
        // Keeps customLifecycle stopped whenever the fragment is stopped, including after a
        // navigation that stopped it already.
        customLifecycle.stop()
    }
    // endregion

    /**
     * バーコード画面制御用Lifecycle
     */
    inner class CustomLifecycle(override val lifecycle: Lifecycle) : LifecycleOwner {
        /**
         * The registry is private, and the lifecycle this owner reports is the activity lifecycle
         * passed in, not this registry.
         */
        private val lifecycleRegistry = LifecycleRegistry(this)

        /**生成*/
        fun create() {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        /**起動*/
        fun resume() {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        /**停止*/
        fun stop() {
            // ON_STOP moves the registry to CREATED, and ON_START moves it to STARTED.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        /**開始*/
        fun start() {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
    }

    companion object {
        /** 背景画像ファイル名 */
        private const val BARCODE_BACKGROUND_FILE_NAME = "reader_frame.png"

        /** キャンセルボタン画像ファイル名 */
        private const val CANCEL_BUTTON_FILE_NAME = "reader-cancel.png"

        /** コモンフォルダパス */
        private const val COMMON_PATH = "member/"

        /** アスペクト比:16:9 *  */
        private const val RATIO_16_9_VALUE = 16.0 / 9.0

        /** アスペクト比:4:3 *  */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0

        /**
         * A factor equal to this value means images are shown at their loaded size.
         */
        private const val ROOT_SCALE_FACTOR = 1.0f
    }
}
