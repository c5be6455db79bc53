package jp.gartador.kobeshoes.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.sentry.android.core.SentryLogcatAdapter

import java.io.StringReader
import java.text.ParseException
import java.util.Locale

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.fragment.ui.components.InputTextField
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles
import jp.gartador.kobeshoes.omiseapp.viewmodel.BirthdayViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang.math.NumberUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import cache.BitmapCache
import image.BitmapLoader
import app.storage.AppPreferences
import app.storage.DisplayUnits
import extensions.setAnimatedClickListener
import extensions.setThrottledViewClickListener

/**
 * Fragment where the user enters a birthday once to get a birthday coupon. It shows the coupon
 * image (downloaded or bundled), adds a date field opened through a picker, and confirms before
 * sending the date to BirthdayViewModel. The view model's state flow then fills in the explanation
 * texts and, once a birthday exists, locks the field.
 */
class BirthdayRegistrationFragment : AbstractCommonFragment() {
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var birthdayImageView: ImageView
    private lateinit var dateOfBirthText: InputTextField
    private lateinit var couponExplainText: TextView
    private lateinit var couponTermsOfUseText: TextView
    private lateinit var registrationButtonLinearLayout: LinearLayout
    private lateinit var registrationButton: Button
    private lateinit var backButton: Button

    private var rootScrollView: NestedScrollView? = null
    private var viewModel: BirthdayViewModel? = null

    /**
     * Scope for the coupon image download; work runs on Dispatchers.Default and loadBirthdayImage
     * switches to Main before touching views. It is separate from the fragment's lifecycle scopes.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Called once from initViews and again after each date pick, so the button style is reapplied
     * and stays clickable.
     */
    private fun setupRegistrationButton() {
        EditTextStyles.applyButtonStyle(rootActivity, registrationButton)
        registrationButton.isClickable = true
    }

    /**
     * Resolves fileId to a bitmap, from BitmapCache or by network, then shows it on the main
     * thread, scaled by the activity's scale factor. A non-numeric id such as "abc" hides the
     * image view. A failed download leaves the view as it was. Any exception is only logged.
     */
    private suspend fun loadBirthdayImage(fileId: String,) {
        try {
            if (!NumberUtils.isNumber(fileId)) {
                withContext(Dispatchers.Main) {
                    birthdayImageView.visibility = View.GONE
                }
                return
            }

            val cacheKey = fileId

            // fileId is the cache key, so a repeat visit with the same id skips both the image
            // info request and the download.
            val cachedBitmap = if (BitmapCache.contains(cacheKey)) {
                BitmapCache.get(cacheKey)
            } else {
                var bitmap: Bitmap? = null
                val appPreferences = AppPreferences.getInstance(rootActivity)
                val userId = appPreferences.getUserId(rootActivity.appId)

                // Three steps: fetch image info, pull the path out of it, then load the bitmap; a
                // null at any step makes the result null, and nothing is cached.
                var loadedBitmap = BitmapLoader.requestImageInfo(
                    rootActivity, fileId, rootActivity.appId, userId
                )
                    ?.let(::parseImagePath)
                    ?.let(BitmapLoader::loadBitmap)

                if (loadedBitmap != null) {
                    bitmap = loadedBitmap
                    BitmapCache.put(cacheKey, loadedBitmap)
                }

                bitmap
            }
            if (cachedBitmap != null) {
                withContext(Dispatchers.Main) {
                    var newBitmap: Bitmap = cachedBitmap
                    // Scaling keeps the aspect ratio; for example, a 300x200 bitmap with factor
                    // 1.5 becomes 450x300, and factor 1.0 uses the cached bitmap unchanged.
                    if (rootActivity.getScaleFactor() != 1.0f) {
                        val scale = rootActivity.getScaleFactor()
                        newBitmap = BitmapScaler.scaleBitmap(
                            newBitmap,
                            (newBitmap.width * scale).toDouble(),
                            (newBitmap.height * scale).toDouble()
                        )
                    }
                    birthdayImageView.visibility = View.VISIBLE
                    birthdayImageView.setImageBitmap(newBitmap)
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(
                fragmentTag,
                "Exception occurred:",
                e
            )
        }
    }

    /**
     * Binds the views, starts the coupon image load, inserts the date field, and wires the picker,
     * register and back handlers. It must run before the state flow delivers data, because
     * bindViewModelToViews uses the lateinit fields set here.
     */
    private fun initViews(rootView: View) {
        rootScrollView = rootView.findViewById(R.id.root_scrollView)
        birthdayImageView = rootView.findViewById(R.id.birthday_imageView)

        // config is force-unwrapped, so this throws if the activity's view model has no config
        // yet.
        val birthdayCouponSetting = rootActivity.viewModel.config!!.birthdayCouponSetting
        if (birthdayCouponSetting != null && birthdayCouponSetting.couponImageFileId != null) {
            // The coroutine reads the setting again rather than capturing the local; the id is
            // passed on as a string and is checked for being numeric in loadBirthdayImage.
            scope.launch {
                val birthdayCouponSetting = rootActivity.viewModel.config!!.birthdayCouponSetting!!
                loadBirthdayImage("${birthdayCouponSetting.couponImageFileId}")
            }
        } else {
            // With no coupon setting or image id, the bundled coupon image is shown and nothing is
            // downloaded.
            val couponImage = ResourcesCompat
                .getDrawable(resources, R.drawable.birthday_coupon_image_slide, null)
            birthdayImageView.setImageDrawable(couponImage)
        }

        // 生年月日入力欄をラベルの直後に追加
        val dateOfBirthInputLinearLayout = rootView
            .findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)
        val birthdayLabelLinearLayout = dateOfBirthInputLinearLayout
            .findViewById<LinearLayout>(R.id.birthday_label_linearLayout)
        // Finds the label's position so the field lands right after it; for example, with the
        // label at child 2 the field goes in at index 3, and if the label is not found the field
        // becomes the first child.
        var insertIndex = 0
        for (i in 0 until dateOfBirthInputLinearLayout.childCount) {
            if (dateOfBirthInputLinearLayout.getChildAt(i) === birthdayLabelLinearLayout) {
                insertIndex = i + 1
                break
            }
        }
        // The format string resource is used as the field's hint; the picker later writes dates as
        // yyyy/MM/dd.
        val dateOfBirthEditText = EditTextStyles.createHintedField(
            rootActivity,
            resources.getString(R.string.register_birthday_format_text),
            true,
            false
        )
        dateOfBirthInputLinearLayout.addView(
            dateOfBirthEditText, insertIndex, LayoutParamsProvider.createParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                10f,
                0f,
                0f
            )
        )
        // 日付入力フィールド参照を保持
        dateOfBirthText = dateOfBirthEditText
        // 日付入力フィールドタッチ時：日付選択仕様
        dateOfBirthText.setThrottledViewClickListener {
            // 表示時点の年月日を初期表示用に控える
            var year: Int
            var month: Int
            var dayOfMonth: Int
            // Today's date is the picker's default when the field is empty.
            val calendar = Calendar.getInstance()
            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH]
            dayOfMonth = calendar[Calendar.DAY_OF_MONTH]

            // 既に日付が入っていた場合は
            // カレンダーに現在入力されてる値をセット
            val editText = it as EditText
            // An existing value such as "1990/05/17" reopens the picker at year 1990, month 4
            // (Calendar months start at 0) and day 17; if parsing fails, the calendar is still
            // today, so the picker opens at today.
            if (editText.text.toString() != "") {
                val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                try {
                    val dateObj = sdf.parse(editText.text.toString())
                    calendar.time = dateObj
                } catch (e: ParseException) {
                    SentryLogcatAdapter.e(
                        fragmentTag,
                        "ParseException occurred:",
                        e
                    )
                }
                year = calendar[Calendar.YEAR]
                month = calendar[Calendar.MONTH]
                dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
            }
            // 日付選択範囲を指定
            var maxDate: Calendar
            // The latest pickable date is now, so future birthdays cannot be chosen.
            maxDate = Calendar.getInstance()
            // The date-set callback is passed as null here and attached below with
            // setOnDateSetListener; the picked values go to onBirthdayPickedListener.
            val datePickerDialog = DatePickerDialog(
                rootActivity,
                AlertDialog.THEME_HOLO_LIGHT,
                null,
                year,
                month,
                dayOfMonth
            )
            val datePicker = datePickerDialog.datePicker
            datePicker.maxDate = maxDate.timeInMillis
            datePickerDialog.setTitle("")
            //datePickerの表示形式（カレンダーでもspinnerでも）
            datePickerDialog.datePicker.calendarViewShown = false
            // 日付選択時の処理
            datePickerDialog.setOnDateSetListener(onBirthdayPickedListener)
            // 日付選択表示
            datePickerDialog.show()
        }
        // 誕生日クーポン説明文言
        couponExplainText = rootView
            .findViewById<TextView>(R.id.birthday_coupon_explain_textView)
        // 誕生日クーポン利用規約表示
        couponTermsOfUseText = rootView
            .findViewById<TextView>(R.id.birthday_coupon_terms_of_use_text_textView)
        // 登録ボタン領域
        registrationButtonLinearLayout = rootView
            .findViewById<LinearLayout>(R.id.registration_button_linearLayout)

        // 登録ボタンタッチ時処理
        registrationButton = rootView.findViewById(R.id.do_register_button)
        // An empty field only shows an error alert. Otherwise a yes/no confirmation is shown, and
        // only "yes" sends the entered text as the birthday. Both dialogs are made non-cancelable
        // after show, so they must be closed with a button.
        registrationButton.setAnimatedClickListener(activity) {
            // 生年月日入力チェック
            if (dateOfBirthText.text.isNullOrEmpty()) {
                val alertDialog = AlertDialog.Builder(rootActivity)
                    .setMessage(getString(R.string.error_not_input_birthday))
                    .setPositiveButton(getString(R.string.dialog_button_ok)) { dialog1: DialogInterface?, which: Int -> }
                    .show()
                alertDialog.setCancelable(false)
            } else {
                val alertDialog = AlertDialog.Builder(rootActivity)
                    .setTitle(getString(R.string.dialog_confirm_title))
                    .setMessage(getString(R.string.setting_birthday_attention))
                    .setPositiveButton(getString(R.string.dialog_button_yes)) { dialog1: DialogInterface?, which: Int ->
                        val frag = viewModel ?: return@setPositiveButton
                        // The user id comes from the activity's static user_data, not from
                        // AppPreferences as in the image load.
                        val userId = RootActivityImpl.user_data.userId
                        frag.updateUserBirthday(
                            rootActivity.appId, userId,
                            "${dateOfBirthText.text}"
                        )
                    }
                    .setNegativeButton(getString(R.string.dialog_button_no)) { dialog1: DialogInterface?, which: Int -> }
                    .show()
                alertDialog.setCancelable(false)
            }
        }
        backButton = rootView.findViewById(R.id.back_button)
        backButton.setAnimatedClickListener(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }

        setupRegistrationButton()
        // Posted so that the scroll to the top happens after layout, including the dynamically
        // added date field.
        rootView.post {
            rootScrollView?.scrollTo(0, 0)
        }
    }

    // 生年日選択完了リスナ
    private val onBirthdayPickedListener =
        DatePickerDialog.OnDateSetListener { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
            // "YYYY/MM/DD"
            val dateOfBirthText = String.format(
                "%04d/%02d/%02d",
                year,
                monthOfYear + 1,
                dayOfMonth
            )
            // 生年月日項目設定
            this@BirthdayRegistrationFragment.dateOfBirthText.setText(dateOfBirthText)

            // 登録ボタンを有効化
            setupRegistrationButton()
        }

    /**
     * Returns the text of the first path element in the XML, or null for null or empty input or
     * when no path element exists. For example, "<r><path>/img/a.png</path></r>" gives
     * "/img/a.png". Parser errors are thrown to the caller, where loadBirthdayImage logs them.
     */
    private fun parseImagePath(xml: String?): String? {
        if (xml.isNullOrEmpty()) return null

        var path: String? = null
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        val reader = StringReader(xml)
        parser.setInput(reader)

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "path" -> path = parser.nextText()
                    }
                }
            }
            // Stops at the first path found, so later path elements are ignored.
            if (path != null) {
                break
            }
            eventType = parser.next()
        }
        return path
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before anything else, because log calls in this class use fragmentTag.
        fragmentTag = "UserBirthdayRegistrationFragment"
        // The cast is force-unwrapped, so this fragment works only when it is attached to a
        // RootActivityImpl.
        rootActivity = (activity as RootActivityImpl?)!!

        val factory = BirthdayViewModel.BirthdayViewModelFactory(rootActivity)
        // The view model is scoped to this fragment, so it lasts across view recreation for as
        // long as the fragment lives.
        viewModel = ViewModelProvider(this, factory)[BirthdayViewModel::class.java]
        // The coupon request starts before the views exist; its result arrives through the state
        // flow collected in onViewCreated.
        viewModel?.requestBirthdayCoupon(rootActivity.appId, "")

        val rootView =
            inflater.inflate(R.layout.fragment_user_birthday_registration, container, false)
        initViews(rootView)
        return rootView
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Resetting on pause lets the next collection start from a neutral state, so an old result
        // or error is not handled again on return.
        viewModel?.resetState()
    }

    /**
     * If a birthday is already registered, the register area is hidden and the field shows the
     * stored value and is disabled. The explanation and terms texts are refreshed in every case.
     */
    private fun bindViewModelToViews() {
        val frag = viewModel ?: return
        if (frag.hasBirthday()) {
            registrationButtonLinearLayout.visibility = View.GONE
            dateOfBirthText.setText(frag.getBirthday())
            dateOfBirthText.isEnabled = false
        }
        couponExplainText.text = frag.getContent()
        couponTermsOfUseText.text = frag.getAttention()
    }

    /**
     * Maps view model states to UI: Loading shows the progress indicator, success hides it, and
     * errors hide it and may show a dialog.
     */
    private fun handleViewModelEvent(it: UiState) {
        when (it) {
            is UiState.Loading -> {
                rootActivity.showProgress(true)
            }

            is UiState.SuccessWithData -> {
                // Only the two known success keys rebind the views; any other string just hides
                // the progress indicator.
                when (it.data as String) {
                    "got_birthday_coupon",
                    "succeeded_register_user_birthday" -> {
                        bindViewModelToViews()
                    }
                }
                rootActivity.showProgress(false)
            }

            is UiState.Error -> {
                rootActivity.showProgress(false)
                when {
                    // A missing coupon leaves the screen with nothing to offer, so OK pops this
                    // fragment off the back stack.
                    it.message == "not_found_birthday_coupon" -> {
                        val alertDialog = AlertDialog.Builder(rootActivity)
                            .setTitle(getString(R.string.dialog_error_title))
                            .setMessage(getString(R.string.error_not_found_birthday_coupon))
                            .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                rootActivity.supportFragmentManager.popBackStack()
                            }
                            .show()
                        alertDialog.setCancelable(false)

                    }

                    // A failed registration only informs the user; the field keeps its value so
                    // the user can try again.
                    it.message == "failed_register_user_birthday" -> {
                        val alertDialog = AlertDialog.Builder(rootActivity)
                            .setTitle(getString(R.string.dialog_error_title))
                            .setMessage(getString(R.string.error_failed_register_user_birthday))
                            .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ -> }
                            .show()
                        alertDialog.setCancelable(false)

                    }
                }
            }

            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        // The mode numbers are passed to the main fragment as given, and runInBackground is called
        // only when a main fragment exists.
        rootActivity.resetBusyFlag()
        // 画面表示設定
        val mainFragment = rootActivity.mainFragment
        if (mainFragment != null) {
            mainFragment.setLeftMode(1)
            mainFragment.setRightMode(1)
            mainFragment.setTopMode(4)
            mainFragment.setBottomMode(4)
            rootActivity.runInBackground(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts once the view lifecycle reaches CREATED and is cancelled when the
            // view is destroyed, so events arriving while paused are still handled.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.state?.collect {
                    handleViewModelEvent(it)
                }
            }
        }
    }
}
