/*
 * Builds a settings screen as one vertical list whose rows are addressed purely by index, with
 * each row's position held in an Int field and -1 marking a row that is not shown. onCreateView
 * creates the token-verifying view model and starts verification, builds the list and its adapter,
 * installs the tap handler and calls computeRows to lay out the indices. onViewCreated collects
 * the view model's state and, on success, stores the login flag and runs computeRows again, so the
 * member rows can appear or vanish. The adapter and the tap handler compare a position against the
 * same fields to pick a cell type, its content and its action, so all three must be changed
 * together.
 */
package jp.gartador.kobeshoes.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.common.method.BitmapScaler
import jp.gartador.kobeshoes.fragment.ui.cells.TextArrowCell
import jp.gartador.kobeshoes.fragment.ui.cells.HeaderCell
import jp.gartador.kobeshoes.fragment.ui.cells.CellType
import jp.gartador.kobeshoes.fragment.ui.cells.TextCheckCell
import jp.gartador.kobeshoes.fragment.ui.cells.SectionCell
import jp.gartador.kobeshoes.fragment.ui.cells.TextValueCell
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.ui.components.ShopListView
import jp.gartador.kobeshoes.omiseapp.viewmodel.TokenVerifyViewModel
import jp.gartador.kobeshoes.omiseapp.viewmodel.UiState
import app.question.QuestionLookup
import kotlinx.coroutines.launch

class SettingsFragment : AbstractCommonFragment() {
    /**
     * Assigned at the start of onCreateView and read by nearly every other method, so nothing here
     * may run before onCreateView.
     */
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var fragmentView: View
    private lateinit var listAdapter: SettingsListAdapter
    private lateinit var listView: ShopListView
    /**
     * Stays nullable, so every use goes through a null check or a safe call.
     */
    private var viewModel: TokenVerifyViewModel? = null
    /**
     * Starts false and is replaced only by a SuccessWithData state. While it is true, computeRows
     * leaves out the member login section, and the account row shows a different title.
     */
    private var userLoggedIn = false
    /**
     * Number of rows the adapter reports. computeRows rebuilds it from zero and takes each row
     * index from it in turn, so rows are numbered in the order the method assigns them.
     */
    private var rowCount = 0
    private var notificationSectionRow = 0
    private var notificationHeaderRow = 0
    private var newsCheckRow = 0
    private var supportSectionRow = 0
    private var supportHeaderRow = 0
    private var faqRow = 0
    private var howToUseRow = 0
    private var tellFriendRow = 0
    private var contactRow = 0
    private var appInfoSectionRow = 0
    private var appInfoHeaderRow = 0
    private var appVersionRow = 0
    private var licenseRow = 0
    private var termsRow = 0
    private var privacyRow = 0
    private var endSectionRow1 = 0
    private var endSectionRow2 = 0
    private var endSectionRow3 = 0
    private var endSectionRow4 = 0
    private var favoriteSectionRow = 0
    private var favoriteHeaderRow = 0
    private var favoriteShopRow = 0
    /**
     * Together with favoriteStoreEnd, this marks the store rows as a half-open range from start to
     * end. Both are -1 when there are no stores, and -1..<-1 is then an empty range that no
     * position matches.
     */
    private var favoriteStoreStart = 0
    private var favoriteStoreEnd = 0
    private var userSectionRow = 0
    private var registrationHeaderRow = 0
    private var accountChangeRow = 0
    private var birthdayRow = 0
    private var settingsTransRow = 0
    private var restoreDataRow = 0
    private var memberSectionRow = 0
    private var loginRow = 0
    private var registerRow = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This tag is passed as the source of every callback.navigate call below.
        fragmentTag = "SettingsFragment"
        // The cast throws ClassCastException if the host activity is not a RootActivityImpl.
        rootActivity = getActivity() as RootActivityImpl
        val factory: ViewModelProvider.Factory = TokenVerifyViewModel.Factory(rootActivity)
        // ViewModelProvider keyed on this fragment returns the same view model for as long as the
        // fragment's ViewModelStore lives, so a new one is not created on each onCreateView.
        viewModel = ViewModelProvider(this, factory)[TokenVerifyViewModel::class.java]
        if (viewModel != null) {
            val appId: String = rootActivity.appId
            val userId: String = RootActivityImpl.primaryTracker.userId
            // Verification is started only here. Its outcome arrives through the stateFlow that
            // onViewCreated collects.
            viewModel!!.verifyToken(appId, userId)
        }

        listAdapter = SettingsListAdapter(rootActivity)
        fragmentView = FrameLayout(rootActivity)
        // The leading 00 in an ARGB string is the alpha, so this background is fully transparent.
        fragmentView.setBackgroundColor(Color.parseColor("#00f0f0f0"))
        listView = ShopListView(rootActivity)
        val mLayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.layoutManager = mLayoutManager
        listView.setVerticalScrollBarEnabled(false)
        (fragmentView as FrameLayout).addView(
            listView, LayoutParamsProvider.createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        listView.adapter = listAdapter
        // Every branch identifies its row by comparing the tapped position with the index fields
        // that computeRows set. An absent row holds -1, so it never matches a real position.
        listView.setOnItemClickListener(object : ShopListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                if (view != null) {
                    // A disabled cell ignores the tap completely, so neither the navigation below
                    // nor the check-cell update runs.
                    if (!view.isEnabled) {
                        return
                    }
                    // Holds the news setting as it was before the tap. Only the news row sets it,
                    // and any TextCheckCell is then shown with the flipped value.
                    var savedCheck = false
                    if (position == favoriteShopRow) {
                        // Kotlin's infix or on Booleans does not short-circuit, so both session
                        // checks always run. Only a user who is logged in or registered has this
                        // row, and only that user is navigated on.
                        val isMyList =
                            RootActivityImpl.sessionHolder.isLoggedIn() or RootActivityImpl.sessionHolder.isRegistered()
                        if (isMyList) {
                            callback.navigate(fragmentTag, "move_user_favorite_shop", null)
                        }
                    } else if (position == newsCheckRow) {
                        // Example: if news is on, the tracker is set to false, the bundle carries
                        // NEWS_PUBLISH 0, and the cell below is shown unchecked. If news is off,
                        // the values are true, 1 and checked.
                        savedCheck = RootActivityImpl.primaryTracker.isNewsPublish()
                        val bundle = Bundle()
                        if (savedCheck) {
                            RootActivityImpl.primaryTracker.setNewsPublish(false)
                            bundle.putInt("NEWS_PUBLISH", 0)
                        } else {
                            RootActivityImpl.primaryTracker.setNewsPublish(true)
                            bundle.putInt("NEWS_PUBLISH", 1)
                        }
                        callback.navigate(fragmentTag, "PUBLISH_UPDATE", bundle)
                    } else if (position == accountChangeRow) {
                        val bundle = Bundle()
                        // The account-change screen receives the login flag that the last
                        // successful token verification produced.
                        bundle.putBoolean("USER_LOGIN", userLoggedIn)
                        callback.navigate(fragmentTag, "move_user_account_change", bundle)
                    } else if (position == birthdayRow) {
                        callback.navigate(fragmentTag, "move_user_birthday_registration", null)
                    } else if (position == settingsTransRow) {
                        callback.navigate(fragmentTag, "move_settingtrans", null)
                    } else if (position == restoreDataRow) {
                        callback.navigate(fragmentTag, "move_transfer", null)
                    } else if (position == loginRow) {
                        // A member user is sent to the members web page with an id appended.
                        // Anyone else goes to the in-app login screen.
                        if (rootActivity.isMemberUser) {
                            // The format pads the numeric user id to seven digits, so "123"
                            // becomes "0000123". Integer.valueOf throws NumberFormatException on
                            // an id that is not a number.
                            val strUserId = String.format(
                                "%1$07d",
                                Integer.valueOf(RootActivityImpl.primaryTracker.userId)
                            )
                            val membersUrl: String? = RootActivityImpl.secondLaunchCache.getMembersUrl()
                            var loginUrl: String? = membersUrl
                            // If the URL already has a query and no &members part,
                            // "&members=0000123" is appended, so "p?a=1" becomes
                            // "p?a=1&members=0000123". A URL without "?" gets "?members=0000123"
                            // instead.
                            loginUrl += if (membersUrl!!.contains("?") && !membersUrl.contains("&members")) "&members=" + strUserId else "?members=" + strUserId
                            rootActivity.openWebCommonAuth(loginUrl!!, 5)
                        } else {
                            callback.navigate(fragmentTag, "move_user_account_login", null)
                        }
                    } else if (position == registerRow) {
                        callback.navigate(fragmentTag, "move_user_account_register", null)
                    } else if (position == faqRow) {
                        // The web FAQ is used only when the URL is non-null and non-empty. Both a
                        // null URL and an empty URL fall back to the built-in move_faq screen.
                        val hasFaqUrl = RootActivityImpl.secondLaunchCache.faqUrl != null
                        if (hasFaqUrl) {
                            val useAccess = RootActivityImpl.secondLaunchCache.faqUrl?.isNotEmpty() == true
                            if (useAccess) {
                                val bundle = Bundle()
                                bundle.putString("MOVE_URL", RootActivityImpl.secondLaunchCache.faqUrl)
                                bundle.putString("ACCESS", "1")
                                bundle.putString("SETTING", "1")
                                callback.navigate(fragmentTag, "move_web", bundle)
                            } else {
                                callback.navigate(fragmentTag, "move_faq", null)
                            }
                        } else {
                            callback.navigate(fragmentTag, "move_faq", null)
                        }
                    } else if (position == howToUseRow) {
                        // When the guide is enabled it wins over any how-to URL. The how-to URL is
                        // then used only if it is non-empty, the same way as the FAQ URL above.
                        if (RootActivityImpl.sessionHolder.isGuideEnabled()) {
                            val bundle = Bundle()
                            bundle.putBoolean("IS_HOW_TO_USE", true)
                            callback.navigate(fragmentTag, "move_introduction_guide", bundle)
                        } else {
                            val hasHowtoUrl =
                                RootActivityImpl.secondLaunchCache.howtoUrl != null
                            if (hasHowtoUrl) {
                                val access =
                                    RootActivityImpl.secondLaunchCache.howtoUrl?.isEmpty() == false
                                if (access) {
                                    val bundle = Bundle()
                                    bundle.putString(
                                        "MOVE_URL",
                                        RootActivityImpl.secondLaunchCache.howtoUrl
                                    )
                                    bundle.putString("ACCESS", "1")
                                    bundle.putString("SETTING", "1")
                                    callback.navigate(fragmentTag, "move_web", bundle)
                                } else {
                                    callback.navigate(fragmentTag, "move_howto", null)
                                }
                            } else {
                                callback.navigate(fragmentTag, "move_howto", null)
                            }
                        }
                    } else if (position == tellFriendRow) {
                        val mobile_share = getString(R.string.dialog_introduce_top)
                        val mail_share = getString(R.string.dialog_introduce_center)
                        var userIdStr = getString(R.string.dialog_introduce_last)
                        // The text is built from the head text and the top string, then the tail
                        // text and the center string, then the user id in parentheses and the last
                        // string. trimIndent then drops the blank first and last lines, so the
                        // outer line breaks do not reach the shared text.
                        val shareText =
                            "\n${RootActivityImpl.sessionHolder.getShareTextHead()}$mobile_share\n${RootActivityImpl.sessionHolder.getShareTextTail()}$mail_share(${RootActivityImpl.primaryTracker.userId})$userIdStr\n".trimIndent()
                        val intent = Intent()
                        // An implicit ACTION_SEND with type text/plain lets the system offer any
                        // app that can receive plain text.
                        intent.setAction(Intent.ACTION_SEND)
                        intent.setType("text/plain")
                        intent.putExtra(Intent.EXTRA_TEXT, shareText)
                        startActivity(intent)
                    } else if (position == contactRow) {
                        val isSolvilixSearch = RootActivityImpl.firstLaunchCache.isSolvilixSearchEnabled
                        var isSolvilixGnote = RootActivityImpl.firstLaunchCache.isGnoteEnabled
                        // The gnote contact screen is chosen only when both launch flags are true.
                        // Because infix and does not short-circuit, both flags are read even when
                        // the first is false.
                        val isSolvilixFunc = isSolvilixSearch and isSolvilixGnote
                        if (isSolvilixFunc) {
                            val bundle = Bundle()
                            bundle.putBoolean("IS_APP_SOLVILIX_SEARCH", true)
                            callback.navigate(fragmentTag, "move_contact_gnote", bundle)
                        } else {
                            callback.navigate(fragmentTag, "move_contact", null)
                        }
                    } else if (position == licenseRow) {
                        callback.navigate(fragmentTag, "move_license", null)
                    } else if (position == termsRow) {
                        callback.navigate(fragmentTag, "move_rule", null)
                    } else if (position == privacyRow) {
                        callback.navigate(fragmentTag, "move_privacy", null)
                    }
                    // This runs after every branch. Only the news row is a TextCheckCell, so only
                    // that row reaches this code, and its savedCheck was set above.
                    if (view is TextCheckCell) {
                        view.setChecked(!savedCheck)
                    }
                }
            }
        })

        // computeRows ends with listAdapter.notifyDataSetChanged(), so it must run after
        // listAdapter has been assigned above.
        computeRows()
        return fragmentView
    }

    /**
     * Gives each visible row the next index and sets each hidden row to -1. Example: a registered
     * user with two favorite ids gets section 0, header 1, shop row 2 and stores 3 to 4. The user
     * section then starts at 5 and the account row is 7. The birthday row is 8 only when the
     * coupon flag is 1 or more, and without it the transfer row takes 8 instead. Any later rows
     * shift the same way.
     */
    private fun computeRows() {
        // i only carries the register row index. It is a local variable and is set to zero again
        // on each call.
        var i = 0
        rowCount = 0

        // My List Registration
        val isMyList =
            RootActivityImpl.sessionHolder.isLoggedIn() or RootActivityImpl.sessionHolder.isRegistered()
        if (isMyList) {
            favoriteSectionRow = rowCount++
            favoriteHeaderRow = rowCount++
            if (RootActivityImpl.storeLocatorStore.getFavoriteIds() != null && RootActivityImpl.storeLocatorStore.getFavoriteIds().size != 0) {
                favoriteShopRow = rowCount++
                favoriteStoreStart = rowCount
                // The end is exclusive, and rowCount jumps to it. With three ids and start 3, the
                // store rows are 3, 4 and 5, and the next row gets 6.
                favoriteStoreEnd = rowCount + RootActivityImpl.storeLocatorStore.getFavoriteIds().size
                rowCount = favoriteStoreEnd
            } else {
                favoriteShopRow = rowCount++
                favoriteStoreStart = -1
                favoriteStoreEnd = -1
            }
        } else {
            favoriteSectionRow = -1
            favoriteHeaderRow = -1
            favoriteShopRow = -1
            favoriteStoreStart = -1
            favoriteStoreEnd = -1
        }

        // User Info Registration
        userSectionRow = rowCount++
        registrationHeaderRow = rowCount++
        accountChangeRow = rowCount++
        val birthdayFlag = if (rootActivity.viewModel.config != null) {
            if (rootActivity.viewModel.config!!.birthdayCouponSetting != null) {
                rootActivity.viewModel.config!!.birthdayCouponSetting!!.isEnabled
            } else {
                0
            }
        } else {
            0
        }
        birthdayRow = if (birthdayFlag >= 1) rowCount++ else -1
        settingsTransRow = rowCount++
        restoreDataRow = rowCount++


        // Member User
        val isMemberLogin =
            Integer.parseInt(getString(R.string.use_account_login)) == 1 && !userLoggedIn
        if (isMemberLogin) {
            memberSectionRow = rowCount++
            loginRow = rowCount++
            if (rootActivity.isMemberUser) {
                registerRow = -1
            } else {
                i = rowCount++
                registerRow = i
            }
        } else {
            memberSectionRow = -1
            loginRow = -1
            registerRow = -1
        }

        // Notification Settings
        notificationSectionRow = rowCount++
        notificationHeaderRow = rowCount++
        newsCheckRow = rowCount++

        // Support
        supportSectionRow = rowCount++
        supportHeaderRow = rowCount++
        faqRow = rowCount++
        howToUseRow = rowCount++
        tellFriendRow = rowCount++

        contactRow = rowCount++

        appInfoSectionRow = rowCount++
        appInfoHeaderRow = rowCount++
        appVersionRow = rowCount++
        licenseRow = rowCount++
        termsRow = rowCount++
        privacyRow = rowCount++
        endSectionRow1 = rowCount++
        endSectionRow2 = rowCount++
        endSectionRow3 = rowCount++
        endSectionRow4 = rowCount++
        listAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // The view model is reset each time the fragment pauses. verifyToken is called only in
        // onCreateView, not again on resume.
        viewModel?.reset()
    }

    override fun onResume() {
        super.onResume()
        // The busy flag is cleared and the retry count is set to 10 each time this screen comes to
        // the front.
        rootActivity.resetBusyFlag()
        rootActivity.callRetryCount = 10
        if (rootActivity.mainFragment != null) {
            // A non-negative leftNavigation sets up navigation slot 0 with that icon. A negative
            // value falls back to left button style 0. The right side works the same way, with
            // slot 1 and button style 2.
            if (leftNavigation >= 0) {
                rootActivity.mainFragment.updateNavIcon(leftNavigation, 0)
                rootActivity.mainFragment.setNavClickListener(leftNavigation, 0)
            } else {
                rootActivity.mainFragment.updateLeftButton(0)
                rootActivity.mainFragment.setLeftClickListener(0)
            }
            if (rightNavigation >= 0) {
                rootActivity.mainFragment.updateNavIcon(rightNavigation, 1)
                rootActivity.mainFragment.setNavClickListener(rightNavigation, 1)
            } else {
                rootActivity.mainFragment.updateRightButton(2)
                rootActivity.mainFragment.setRightClickListener(2)
            }
            // This runs only when mainFragment exists, together with the navigation setup above.
            rootActivity.runInBackground(true)
        }
        if (rootActivity.mainFragment2 != null) {
            // The footer item and fragment visibility are set only when mainFragment2 exists.
            rootActivity.addFooterItem("SETTING,", null)
            rootActivity.setFragmentVisible(true)
        }
        // Rebinds every row so values read while binding, such as the news setting and the saved
        // birthday, are read again after returning from another screen.
        listAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while the view lifecycle is at least CREATED, starts again if it
            // returns there, and is cancelled with the view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.stateFlow?.collect { state ->
                    when (state) {
                        is UiState.Loading -> rootActivity.showProgress(true)
                        is UiState.SuccessWithData -> {
                            // The cast throws ClassCastException unless the payload is a Boolean.
                            // computeRows runs only after the flag is stored, so the member
                            // section reflects the new value.
                            userLoggedIn = state.data as Boolean
                            computeRows()
                            rootActivity.showProgress(false)
                        }

                        is UiState.Error -> {
                            rootActivity.showProgress(false)
                            // Progress is hidden before the alert, which shows the state's message
                            // under the error title with an OK button.
                            BitmapScaler.showAlert(
                                rootActivity,
                                getString(R.string.dialog_error_title),
                                state.message,
                                getString(R.string.dialog_button_ok)
                            )
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    inner class SettingsListAdapter(context: Context) : ShopListView.ListAdapterBase() {
        private val mContext: Context = context;
        /**
         * A row is clickable only if it is one of the action rows listed here. Headers, sections,
         * the version row and individual store rows are not, and a null holder gives false.
         */
        override fun isClickableRow(holder: RecyclerView.ViewHolder?): Boolean {
            var flag = false
            if (holder != null) {
                // bindingAdapterPosition is compared directly with the row fields. An absent row
                // holds -1, so it never matches.
                val position = holder.bindingAdapterPosition
                if ((position == favoriteShopRow ||
                            position == accountChangeRow || position == birthdayRow ||
                            position == settingsTransRow ||
                            position == restoreDataRow ||
                            position == loginRow ||
                            position == registerRow ||
                            position == newsCheckRow || position == faqRow || position == howToUseRow || position == tellFriendRow
                            || position == contactRow || position == licenseRow || position == termsRow || position == privacyRow)
                ) {
                    flag = true
                }
            }
            return flag
        }

        override fun getItemCount(): Int {
            // Row count is read live from the fragment, so it follows every computeRows call.
            return this@SettingsFragment.rowCount
        }

        /**
         * The checks run in order, and the first match picks the cell type. Every row that
         * computeRows assigns is matched by one group, so NONE_CELL is returned only for a
         * position outside that layout.
         */
        override fun getItemViewType(position: Int): Int {
            val viewType: Int
            if (position == favoriteHeaderRow || position == registrationHeaderRow ||
                position == notificationHeaderRow || position == supportHeaderRow || position == appInfoHeaderRow
            ) {
                viewType = CellType.HEADER_CELL.viewType()
            } else if (position == appVersionRow) {
                viewType = CellType.TEXT_VALUE_CELL.viewType()
            } else if (position in favoriteStoreStart..<favoriteStoreEnd) {
                viewType = CellType.TEXT_VALUE_CELL.viewType()
            } else if (position == favoriteShopRow || position == accountChangeRow || position == birthdayRow ||
                position == settingsTransRow || position == restoreDataRow ||
                position == loginRow || position == registerRow ||
                position == faqRow ||
                position == howToUseRow || position == tellFriendRow ||
                position == contactRow ||
                position == licenseRow || position == termsRow || position == privacyRow
            ) {
                viewType = CellType.TEXT_ARROW_CELL.viewType()
            } else if (position == newsCheckRow) {
                viewType = CellType.TEXT_CHECK_CELL.viewType()
            } else if (position == favoriteSectionRow || position == userSectionRow || position == memberSectionRow
                || position == notificationSectionRow || position == supportSectionRow
                || position == appInfoSectionRow || position == endSectionRow1
                || position == endSectionRow2 || position == endSectionRow3 || position == endSectionRow4
            ) {
                viewType = CellType.SECTION_CELL.viewType()
            } else {
                viewType = CellType.NONE_CELL.viewType()
            }
            return viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The branch is chosen from the holder's view type, so each cast below matches the
            // cell that onCreateViewHolder built for that type.
            val viewType = holder.itemViewType
            if (viewType == CellType.HEADER_CELL.viewType()) {
                val cell = holder.itemView as HeaderCell
                if (position == favoriteHeaderRow) {
                    cell.setTitle(getString(R.string.setting_user_favorite_text), true)
                } else if (position == registrationHeaderRow) {
                    cell.setTitle(
                        getString(R.string.setting_user_registration_info_text),
                        true
                    )
                } else if (position == notificationHeaderRow) {
                    cell.setTitle(
                        getString(R.string.setting_user_notification_settings_text), true
                    )
                } else if (position == supportHeaderRow) {
                    cell.setTitle(getString(R.string.setting_user_support_text), true)
                } else if (position == appInfoHeaderRow) {
                    cell.setTitle(getString(R.string.setting_app_info_text), true)
                }
            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType()) {
                val cell = holder.itemView as TextValueCell
                if (position == appVersionRow) {
                    // The text is the version name followed by the version code in parentheses,
                    // for example "1.2.0 (45)".
                    val versionStr = BitmapScaler.getVersionName(rootActivity)
                        .toString() + " (" + BitmapScaler.getVersionCode() + ')'
                    cell.setQuestion(getString(R.string.setting_app_version_text), versionStr, true, false)
                    cell.setTextColor("#000000")
                } else if (position in favoriteStoreStart..<favoriteStoreEnd) {
                    // QuestionLookup receives both the position and the start of the store range.
                    // The last Boolean is true only for the final store row, which is
                    // favoriteStoreEnd - 1.
                    cell.setQuestion(
                        QuestionLookup.getQuestionText(position, favoriteStoreStart),
                        "",
                        position != favoriteStoreEnd,
                        position == (favoriteStoreEnd - 1)
                    )
                    cell.setTextColor("#000000")
                }
            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType()) {
                val cell = holder.itemView as TextArrowCell
                if (position == favoriteShopRow) {
                    // The two flags are opposites. The first is true when store rows are listed
                    // under this row, and the second is true when there are none.
                    cell.setItemWithFlags(
                        getString(R.string.setting_user_register_shop_text),
                        favoriteStoreStart > -1,
                        favoriteStoreStart == -1
                    )
                } else if (position == accountChangeRow) {
                    // The title depends on the login flag from the last successful verification.
                    if (userLoggedIn) {
                        cell.setItem(
                            getString(R.string.change_customer_information_text), true
                        )
                    } else {
                        cell.setItem(
                            getString(R.string.change_user_information_text), true
                        )
                    }
                } else if (position == birthdayRow) {
                    val birthday_str = RootActivityImpl.primaryTracker.getBirthday()
                    // A saved, non-empty birthday shows the plain title. A null or empty one adds
                    // a grey subtitle on a white background.
                    val isBirthday = (birthday_str != null && birthday_str?.isNotEmpty() == true)
                    if (isBirthday) {
                        cell.setItem(
                            getString(R.string.register_user_birthday_text), true
                        )
                    } else {
                        val title = getString(R.string.register_user_birthday_text)
                        val subtitle = getString(R.string.not_register_user_birthday_text)
                        cell.setTitleWithSubtitle(
                            title,
                            subtitle,
                            Color.parseColor("#5A5858"),
                            Color.WHITE,
                            true,
                            false
                        )
                    }
                } else if (position == settingsTransRow) {
                    cell.setItem(
                        getString(R.string.setting_user_transfer_information_text), true
                    )
                } else if (position == restoreDataRow) {
                    cell.setItemWithFlags(
                        getString(R.string.setting_user_restore_data_text), false,
                        true
                    )
                } else if (position == loginRow) {
                    cell.setItem(
                        getString(R.string.setting_user_login_text), true
                    )
                } else if (position == registerRow) {
                    cell.setItemWithFlags(
                        getString(R.string.setting_user_register_text), false,
                        true
                    )
                } else if (position == faqRow) {
                    cell.setItem(getString(R.string.setting_app_faq_text), true)
                } else if (position == howToUseRow) {
                    cell.setItem(
                        getString(R.string.setting_app_howtouse_text), true
                    )
                } else if (position == tellFriendRow) {
                    cell.setItem(
                        getString(R.string.setting_app_tell_friend_text), true
                    )
                } else if (position == contactRow) {
                    cell.setItemWithFlags(
                        getString(R.string.setting_app_contact_text), false,
                        true
                    )
                } else if (position == licenseRow) {
                    cell.setItem(getString(R.string.setting_app_license_text), true)
                } else if (position == termsRow) {
                    cell.setItem(getString(R.string.setting_app_terms_text), true)
                } else if (position == privacyRow) {
                    cell.setItemWithFlags(
                        getString(R.string.setting_app_privacy_text), false,
                        true
                    )
                }
            } else if (viewType == CellType.TEXT_CHECK_CELL.viewType()) {
                val cell = holder.itemView as TextCheckCell
                if (position == newsCheckRow) {
                    val label = getString(R.string.setting_app_news_text)
                    // The check state is read from the tracker on every bind. This lets the
                    // onResume rebind pick up a change made elsewhere.
                    cell.setCheckItem(label, RootActivityImpl.primaryTracker.isNewsPublish(), false, true)
                }
            } else if (viewType == CellType.SECTION_CELL.viewType()) {
                val cell = holder.itemView as SectionCell
                // Each section cell is tagged with its current position, and the tag is updated on
                // every bind.
                cell.tag = position
                cell.background = cell.createDrawable(mContext, R.drawable.shadowed, Color.BLACK)
                cell.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
        }

        /**
         * View types map one-to-one to cell classes. Any unknown type gets a plain HeaderCell, so
         * creation never fails.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View
            // Every cell except a section cell gets a white background when it is created.
            if (viewType == CellType.HEADER_CELL.viewType()) {
                view = HeaderCell(mContext)
                view.setBackgroundColor(Color.WHITE)
            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType()) {
                view = TextValueCell(mContext)
                view.setBackgroundColor(Color.WHITE)
            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType()) {
                view = TextArrowCell(mContext)
                view.setBackgroundColor(Color.WHITE)
            } else if (viewType == CellType.TEXT_CHECK_CELL.viewType()) {
                view = TextCheckCell(mContext)
                view.setBackgroundColor(Color.WHITE)
            } else if (viewType == CellType.SECTION_CELL.viewType()) {
                view = SectionCell(mContext)
            } else {
                view = HeaderCell(mContext)
                view.setBackgroundColor(Color.WHITE)
            }
            // Every cell type is wrapped in the same ShopListView.ItemViewHolder.
            return ShopListView.ItemViewHolder(view)
        }
    }
}
