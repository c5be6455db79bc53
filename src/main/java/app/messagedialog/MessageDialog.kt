/*
 * Shows a popup message whose title, body, optional image, up to two action buttons and layout
 * pattern come from a stored message record. The record is chosen either by trigger names or by a
 * notification id. Both loaders query the database on a CompletableFuture worker thread and post
 * each view change to the UI thread through activity.runOnUiThread. The image is fetched on its
 * own executor, and the repository is told the message was shown. onCreateDialog must run first,
 * because it fills the lateinit view fields that every show, addButton and applyDisplayMode call
 * reads. A button tap dismisses the dialog, looks up a count for messageId off the UI thread and
 * passes a destination key and that count to callback.
 */
package app.messagedialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment

import image.BitmapLoader
import app.util.DimensionConverter

import entity.MessageListEntity

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication
import jp.gartador.kobeshoes.omiseapp.data.repository.MessageRepository

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/**
 * A DialogFragment whose visible content is the view built in onCreateDialog; the loaders fill
 * that view after creation rather than through arguments.
 */
class MessageDialog: DialogFragment() {

    lateinit var dialogView: View
    lateinit var closeButton: ImageButton
    lateinit var constraintLayout: ConstraintLayout
    lateinit var messageContentLayout: RelativeLayout
    lateinit var contentLayout: LinearLayout
    lateinit var layout: LinearLayout
    lateinit var contentScroll: ScrollView
    lateinit var contentBottom: RelativeLayout
    lateinit var title: TextView
    lateinit var image: ImageView
    lateinit var content: TextView
    lateinit var buttonLayout: LinearLayout
    lateinit var shadowView: RelativeLayout
    /**
     * Set by either loader on a worker thread before any button exists, and read by
     * buttonClickListener to look up the tap log; it stays 0 until a message has loaded.
     */
    private var messageId = 0

    /**
     * Set in onCreateDialog to 80 percent of the screen height; for example, a 2000 px tall
     * display gives 1600.0, which is truncated to an int for the content layout's max height.
     */
    private var maxHeight = 0.0
    /**
     * Receives a destination key and a tap count, and is invoked on the CompletableFuture worker
     * thread, not the UI thread, so a receiver that touches views has to switch threads itself.
     */
    @JvmField var callback: ((String?, Int) -> Unit)? = null
    // ボタンがクリックされたときの処理を定義したリスナーを追加
    private val buttonClickListener = View.OnClickListener { v ->
        // ダイアログを非表示にする
        dismiss()

        // ボタンの処理を別スレッドで実行
        CompletableFuture.supplyAsync {
            // The cast holds because buttonClickListener is only attached to the DialogButton
            // instances created in addButton.
            val dialogButton = v as DialogButton

            // The count passed on is the record's userMessageId field, or 0 when no record exists
            // for messageId.
            val keyMessageTapLog = SolvilixAppApplication.database.messageShowDao()

            // メッセージのIDからデータを取得
            val keyMessageTapLogEntity = keyMessageTapLog.findByMessageId(messageId)

            // メッセージの取得に成功した場合は、タップ回数を取得
            val tapCount = keyMessageTapLogEntity?.userMessageId ?: 0

            // ボタンの種類によって処理を分岐する
            var dest =  dialogButton.destination
            // A destinationType of "3" forces the web branch whatever the destination says, so a
            // destination of "coupon" with type "3" reaches callback as the raw string "coupon"
            // through that branch.
            if ("3" == dialogButton.destinationType){
                dest = "web"
            }
                // The four fixed keys are passed through unchanged, and any other value, including
                // a null destination, is reported as "close".
                when (dest) {
                    "news" -> {
                        callback?.invoke("news", tapCount)
                    }
                    "stamp" -> {
                        callback?.invoke("stamp", tapCount)
                    }
                    "setting" -> {
                        callback?.invoke("setting", tapCount)
                    }
                    "coupon" -> {
                        callback?.invoke("coupon", tapCount)
                    }
                    "web" -> {
                        // Unlike the other branches, this one forwards the stored destination
                        // string itself, which may be null.
                        callback?.invoke(dialogButton.destination, tapCount)
                    }
                    else -> {
                        callback?.invoke("close", tapCount)
                    }
                }


        }

    }
    /**
     * Posts to the UI thread; when the fragment has no activity, the update is silently dropped.
     */
    fun showContent(content: String?) {
        activity?.runOnUiThread {
            this.content.text = content
            this.content.invalidate()
        }
    }

    /**
     * Called from ImageLoader once the bitmap has been decoded; invalidate forces the view to
     * redraw with the new bitmap.
     */
    fun showImage(image: Bitmap) {
        activity?.runOnUiThread {
            this.image.setImageBitmap(image)
            this.image.invalidate()
        }
    }

    fun showTitle(messageTitle: String?) {
        activity?.runOnUiThread {
            this.title.text = messageTitle
            this.title.invalidate()
        }
    }

    /**
     * Resets the shared defaults first (middle dividers, hidden shadow, 10dp bottom padding on
     * content), then applies the pattern's visibility set. Patterns 1 and 2 give the same result,
     * as do 4 and 5, and 3 and 7. Any other pattern keeps the visibilities the views already had.
     */
    fun applyDisplayMode(displayMode: Int) {
        // 方法内でのデフォルト表示設定を行う
        contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        shadowView.visibility = View.GONE
        // This 10dp baseline is what ShadowShowRunnable later raises to 15dp when the content
        // overflows.
        content.setPadding(0, 0, 0, DimensionConverter.dpToPx(content.context, 10.0))

        // 表示パターンに応じた表示処理を実装する
        when (displayMode) {
            1 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.GONE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            2 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.GONE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            // Image plus buttons only; dividers are removed in both layouts so nothing separates
            // the image from the buttons.
            3 -> {
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.VISIBLE
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }
            4 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            5 -> {
                title.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                buttonLayout.visibility = View.VISIBLE
            }
            // Image only with no buttons, so closeButton is the only way this pattern is
            // dismissed.
            6 -> {
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.GONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }
            7 -> {
                title.visibility = View.GONE
                image.visibility = View.VISIBLE
                content.visibility = View.GONE
                buttonLayout.visibility = View.VISIBLE
                contentLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                layout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            }
            else -> {
            }
        }

        // ScrollViewでのグローバルレイアウトリスナーを追加し、シャドウの表示を制御する
        val scrollChild = contentScroll.getChildAt(0)
        // A new listener is added on every call; each one removes itself after its first pass in
        // which the scroll child has a measured size.
        scrollChild.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(scrollChild, displayMode, this))
    }

    /**
     * Decides once per applyDisplayMode call, after layout, whether the bottom shadow is needed,
     * using the measured sizes of the scroll view and its child.
     */
    class GlobalLayoutListener(private val scrollChild: View, private val displayMode: Int, private val messageDialog: MessageDialog) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Before the first measure pass both sizes are 0, so the decision waits until the
            // child really has a width and a height.
            if (scrollChild.measuredWidth > 0 && scrollChild.measuredHeight > 0) {
                scrollChild.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Patterns 3, 6 and 7 hide content, so the shadow is always hidden for them.
                // Otherwise the shadow is shown only when the viewport is shorter than its child
                // and content is visible; for example, a scroll height of 600 with a child of 900
                // shows it.
                when (displayMode) {
                    3, 6, 7 -> {
                        // シャドウは必要ない
                        messageDialog.activity?.runOnUiThread(ShadowHideRunnable(messageDialog))
                    }
                    else -> {
                        // シャドウが必要かどうかを判定
                        if (messageDialog.contentScroll.height < messageDialog.contentScroll.getChildAt(0).measuredHeight && messageDialog.content.visibility != View.GONE) {
                            // シャドウを表示
                            messageDialog.activity?.runOnUiThread(ShadowShowRunnable(messageDialog))
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the overflow shadow visible and raises content's bottom padding from the 10dp set in
     * applyDisplayMode to 15dp.
     */
    class ShadowShowRunnable(private val messageDialog: MessageDialog) : Runnable {
        override fun run() {
            // shadowViewの表示制御を行う
            messageDialog.shadowView.visibility = View.GONE
            messageDialog.shadowView.visibility = View.VISIBLE
            // contentに余白（PaddingBottom）を設定する
            messageDialog.content.setPadding(0, 0, 0, DimensionConverter.dpToPx(messageDialog.content.context, 15.0))
        }
    }

    /**
     * Hides the overflow shadow for patterns that show no scrolling text.
     */
    class ShadowHideRunnable(private val messageDialog: MessageDialog) : Runnable {
        override fun run() {
            messageDialog.shadowView.visibility = View.GONE
        }
    }


    /**
     * Shows the single top message that findTopMessage returns for the given triggers. A null
     * result ends the task without changing the dialog.
     */
    fun loadMessagesByTriggers(context: Context, appId: String, userId: String, triggers: List<String>) {
        CompletableFuture.supplyAsync {
            // ポップアップタイミングからデータを取得
            val messageListEntity =
                SolvilixAppApplication.database.messageListDao().findTopMessage(triggers)

            if (messageListEntity == null) {
                return@supplyAsync
            }

            // Stored before any button exists, so a tap always reads the id of the message whose
            // buttons it belongs to.
            messageId = messageListEntity.id

            showTitle(messageListEntity.title)

            // イメージIDが有効な場合、画像を読み込む
            if (messageListEntity.imageId != null && messageListEntity.imageId!! > 0) {
                // Only a positive imageId starts a load; null or 0 leaves the image view as
                // inflated.
                val imageLoader = ImageLoader(context)
                imageLoader.execute(messageListEntity.imageId.toString())
            }

            // コンテンツ表示
            showContent(messageListEntity.body)


            // The posted runnables run in order on the main thread queue, so the clear runs before
            // the addButton calls that follow. That keeps childCount at 0 for the first slot
            // choice.
            activity?.runOnUiThread { buttonLayout.removeAllViewsInLayout() }
            // ボタンを設定
            if (!messageListEntity.button1Text.isNullOrEmpty()) {
                // Each non-empty button text posts one addButton call, but which slot a call fills
                // is decided by the child count inside addButton, not by which check posted it.
                activity?.runOnUiThread { addButton(messageListEntity) }
            }
            if (!messageListEntity.button2Text.isNullOrEmpty()) {
                activity?.runOnUiThread { addButton(messageListEntity) }
            }

            // 表示パターン設定
            activity?.runOnUiThread { applyDisplayMode(messageListEntity.pattern) }

            // 再描画
            activity?.runOnUiThread { dialogView.invalidate() }

            // ポップアップメッセージを表示したことの通知
            MessageRepository.onMessageShown(context, appId, userId, messageListEntity.id.toString())

        }
    }

    /**
     * Same flow as loadMessagesByTriggers, keyed by notification id. A non-numeric id makes toInt
     * throw NumberFormatException inside supplyAsync, which completes the future exceptionally and
     * shows nothing.
     */
    fun loadMessageByNotification(context: Context, appId: String, userId: String, notificationId: String) {
        CompletableFuture.supplyAsync {
            // プッシュ通知のIDから取得
            val messageListEntities =
                SolvilixAppApplication.database.messageListDao().findById(
                    notificationId.toInt()
                )

            // An empty result ends the task quietly; when several records match, only the first is
            // shown.
            if (messageListEntities.isEmpty()) {
                return@supplyAsync
            }

            val messageListEntity = messageListEntities[0]

            // Qualified because this code runs inside the supplyAsync lambda; it assigns the same
            // field the tap listener reads.
            this@MessageDialog.messageId = messageListEntity.id

            showTitle(messageListEntity.title)

            // イメージIDが有効な場合、画像を読み込む
            if (messageListEntity.imageId != null && messageListEntity.imageId!! > 0) {
                val imageLoader = ImageLoader(context)
                imageLoader.execute(messageListEntity.imageId.toString())
            }

            // コンテンツ表示
            showContent(messageListEntity.body)

            // Clears earlier buttons first so addButton's child-count slot choice starts from
            // zero.
            activity?.runOnUiThread { buttonLayout.removeAllViewsInLayout() }
            // ボタンを設定
            if (!messageListEntity.button1Text.isNullOrEmpty()) {
                activity?.runOnUiThread { addButton(messageListEntity) }
            }
            if (!messageListEntity.button2Text.isNullOrEmpty()) {
                activity?.runOnUiThread { addButton(messageListEntity) }
            }

            // 表示パターン設定
            activity?.runOnUiThread { applyDisplayMode(messageListEntity.pattern) }

            // 再描画
            activity?.runOnUiThread { dialogView.invalidate() }

            // ポップアップメッセージを表示したことの通知
            MessageRepository.onMessageShown(context, appId, userId, messageListEntity.id.toString())

        }
    }
    /**
     * A plain Button that also carries its target, so buttonClickListener can route a tap without
     * looking the message up again.
     */
    class DialogButton(context: Context) : Button(context) {
        // リンク先と種類を格納するプロパティを追加
        var destination: String? = null
        /**
         * Compared against "3" in buttonClickListener to force the web branch.
         */
        var destinationType: String? = null
    }
    /**
     * Builds one styled button with the application context, fills it from the slot chosen by the
     * child count and appends it to buttonLayout. It returns null when the fragment has no
     * activity, and in that case nothing is added.
     */
    fun addButton(messageListEntity: MessageListEntity): Button? {
        val button: DialogButton? = activity?.applicationContext?.let { DialogButton(it) }

        // The child count decides which button slot is filled. The first addButton call takes the
        // button1 fields, or button2 when button1 has no text, and the second takes button2. The
        // calls must therefore run one after another on the UI thread. A third call would get
        // neither slot's text or colours.
        if (buttonLayout.childCount == 0 && !messageListEntity.button1Text.isNullOrEmpty()) {
            button?.text = messageListEntity.button1Text

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each colour field must hold a valid colour string.
            button?.setBackgroundColor(Color.parseColor(messageListEntity.button1BackgroundColor))
            button?.setTextColor(Color.parseColor(messageListEntity.button1TextColor))

            // リンク先と種類を設定
            button?.destination = messageListEntity.button1Destination
            button?.destinationType = messageListEntity.button1DestinationType
        } else if (buttonLayout.childCount <= 1) {
            button?.text = messageListEntity.button2Text

            button?.setBackgroundColor(Color.parseColor(messageListEntity.button2BackgroundColor))
            button?.setTextColor(Color.parseColor(messageListEntity.button2TextColor))

            // リンク先と種類を設定
            button?.destination = messageListEntity.button2Destination
            button?.destinationType = messageListEntity.button2DestinationType
        }

        activity?.let {
            // ボタンのデザインをここで設定する
            val horizontalPadding = DimensionConverter.dpToPx(it.applicationContext, 10.0)
            button?.setPadding(horizontalPadding, 0, horizontalPadding, 0)
            button?.isAllCaps = false
            button?.includeFontPadding = false  // テキスト上下の余白を消す
            button?.maxLines = 2
            button?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

            // The same 50dp is used by ButtonOutlineProvider as the outline height, so the clipped
            // corners line up with the button's actual height.
            val buttonHeight = DimensionConverter.dpToPx(it.applicationContext, 50.0) // 50dpに変換
            button?.gravity = Gravity.CENTER // テキストを縦横中央に配置

            // クリックリスナーを追加
            button?.setOnClickListener(buttonClickListener)

            // LinearLayout.LayoutParamsを使用してレイアウトパラメータを設定
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,  // 横幅をMATCH_PARENTに設定
                buttonHeight
            )
            layoutParams.topMargin = 0  // 上部の余白を設定
            layoutParams.weight = 1f // 同じ比率で配置するために重みを設定
            layoutParams.gravity = Gravity.CENTER_VERTICAL // 中央に配置

            button?.layoutParams = layoutParams

            // 角丸のアウトラインを設定
            button?.outlineProvider = ButtonOutlineProvider(this)
            button?.clipToOutline = true

            buttonLayout.addView(button)

            // 再描画
            buttonLayout.invalidate()
        }
        return button
    }


    /**
     * An inner class, so onImageLoaded can call the dialog's showImage directly. It decodes the
     * bitmap on a background executor and delivers it through the main looper.
     */
    inner class ImageLoader(private val context: Context) {
        lateinit var imageId: String
        fun loadImage(): Bitmap? {
            return BitmapLoader.loadBitmap(context, imageId)
        }

        fun execute(vararg params: String) {
            // Only the first argument is used, and calling execute with no arguments throws
            // ArrayIndexOutOfBoundsException.
            imageId = params[0]

            // Each execute call creates its own single-thread executor for its one task.
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(ImageLoadTask())
        }

        inner class ImageLoadTask: Runnable {
            /**
             * Bound to the main looper, so onImageLoaded runs on the UI thread even though run
             * executes on the executor's thread.
             */
            private val handler = Handler(Looper.getMainLooper())
            override fun run() {
                val image = loadImage()
                handler.post {
                    onImageLoaded(image)
                }
            }
        }

        fun onImageLoaded(image: Bitmap?) {
            // A null result from BitmapLoader leaves the image view unchanged.
            if (image != null){
                showImage(image)
            }
        }
    }

    /**
     * Rounds the dialog's constraint layout with 8dp corners over the view's full size.
     * requireContext throws if the fragment is detached when the outline is computed.
     */
    class DialogOutlineProvider(
        private val parent: MessageDialog
    ) : ViewOutlineProvider() {

        override fun getOutline(view: View?, outline: Outline?) {
            val borderRadius = DimensionConverter.dpToPx(parent.requireContext(), 8.0)
            outline?.setRoundRect(
                Rect(
                    0,
                    0,
                    view!!.width,
                    view.height
                ),
                borderRadius.toFloat()
            )
        }
    }

    /**
     * Sets the outline height to a fixed 50dp rather than the view's height, matching the height
     * set in addButton. An alpha of 0 makes the outline cast no visible shadow.
     */
    class ButtonOutlineProvider(
        private val parent: MessageDialog
    ) : ViewOutlineProvider() {

        override fun getOutline(view: View?, outline: Outline?) {
            if (outline != null) {
                outline.alpha = 0f
            }
            val borderRadius = DimensionConverter.dpToPx(parent.requireContext(),3.0)
            val buttonHeight = DimensionConverter.dpToPx(parent.requireContext(), 50.0)
            outline?.setRoundRect(
                Rect(
                    0,
                    0,
                    view!!.width,
                    buttonHeight
                ),
                borderRadius.toFloat()
            )
        }
    }

    /**
     * Builds the dialog content by hand: it inflates the layout, binds every lateinit field, wires
     * the shadow and close behaviour and sizes the content from the display metrics before the
     * AlertDialog is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val inflater = requireActivity().layoutInflater
        dialogView = inflater.inflate(R.layout.message_dialog, null, false)
        closeButton = dialogView.findViewById(R.id.message_dialog_close)
        constraintLayout = dialogView.findViewById(R.id.message_dialog_constraint)
        messageContentLayout = dialogView.findViewById(R.id.message_content_layout)
        contentLayout = dialogView.findViewById(R.id.message_dialog_layout)
        contentScroll = dialogView.findViewById(R.id.dialog_scroll)
        contentBottom = dialogView.findViewById(R.id.message_content_bottom)
        layout = dialogView.findViewById(R.id.messageDialogLayout)
        title = dialogView.findViewById(R.id.message_title)
        image = dialogView.findViewById(R.id.message_image)
        content = dialogView.findViewById(R.id.message_content)
        buttonLayout = dialogView.findViewById(R.id.message_button_layout)
        shadowView = dialogView.findViewById(R.id.message_shadow)


        // Shows the shadow whenever the scroll view can still scroll down (direction 1) after a
        // layout change, and hides it once the end is reachable.
        contentScroll.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val hasScrolled = contentScroll.canScrollVertically(1)
            if (hasScrolled) {
                shadowView.visibility = View.VISIBLE
            } else {
                shadowView.visibility = View.GONE
            }
        }

        setupCloseButton()

        // The dialog uses the activity as its context and applies the MyDialog theme.
        val builder = AlertDialog.Builder(activity, R.style.MyDialog)
        builder.setView(dialogView)

        // 画面サイズによって、幅と高さを調整
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)

        val displayMetrics = resources.displayMetrics
        // Twenty dp on each side; for example, at density 3 on a 1080 px wide screen the margin is
        // 120 px, so the content is 960 px wide.
        val margin = DimensionConverter.dpToPx(constraintLayout.context, 20.0) * 2
        val desiredWidth = (displayMetrics.widthPixels - margin)
        maxHeight = displayMetrics.heightPixels * 0.8

        constraintSet.constrainWidth(contentLayout.id, desiredWidth)
        constraintSet.constrainMaxHeight(contentLayout.id, maxHeight.toInt())

        constraintSet.applyTo(constraintLayout)

        // constraintLayoutの角丸設定
        constraintLayout.outlineProvider = DialogOutlineProvider(this)
        constraintLayout.clipToOutline = true

        val alertDialog = builder.create()
        // The area behind the dialog is dimmed to half opacity.
        alertDialog.window?.setDimAmount(0.5f) // ダイアログの裏をグレーにする

        return alertDialog
    }

    /**
     * Inflates a second, separate instance of the same layout; none of the lateinit fields refer
     * to views in this one.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.message_dialog, container, false)
    }

    /**
     * Widens the dialog window to the full screen width and lets its height follow the content,
     * which is limited by the max height set in onCreateDialog.
     */
    override fun onStart() {
        super.onStart()

        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Closing only dismisses the dialog; unlike the action buttons, it never invokes callback.
     */
    fun setupCloseButton() {
        closeButton.setOnClickListener {
            dismiss()
        }
    }
}
