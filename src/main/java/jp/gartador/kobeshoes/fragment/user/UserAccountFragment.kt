/*
 * Builds the account settings screen as one vertical list whose rows depend on login state and on
 * two numeric string resources. rebuildRows gives each visible row the next position and sets
 * hidden ones to -1. The inner adapter and the click listener compare positions with those fields
 * to pick each cell's type, its text and where a tap navigates. The logout row confirms in a
 * dialog and then calls the view model, whose state flow goes to UserAccountStateCollector; that
 * collector clears loggedIn and calls rebuildRows again.
 */
package jp.gartador.kobeshoes.fragment.user

import android.app.AlertDialog
import android.content.Context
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
import app.storage.AppPreferences
import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.cells.TextArrowCell
import jp.gartador.kobeshoes.fragment.ui.cells.HeaderCell
import jp.gartador.kobeshoes.fragment.ui.cells.CellType
import jp.gartador.kobeshoes.fragment.ui.cells.SectionCell
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.ui.components.ShopListView
import jp.gartador.kobeshoes.omiseapp.viewmodel.LogoutViewModel
import kotlinx.coroutines.launch

class UserAccountFragment : AbstractCommonFragment() {
    private lateinit var listView: ShopListView
    private lateinit var listAdapter: UserAccountAdapter
    /**
     * Internal so UserAccountStateCollector can show or hide progress and open dialogs through it;
     * it is set only in onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var rootActivity: RootActivityImpl
    private lateinit var fragmentView: View

    // リスト項目
    internal var itemCount = 0
    /**
     * Row positions are written only by rebuildRows. A hidden row holds -1, which never equals a
     * real adapter position, so that row matches no branch in the adapter or in the click handler.
     */
    internal var headerRow = 0
    internal var userInfoEditRow = 0
    private var accountEditRow = 0
    private var emailChangeRow = 0
    private var passwordChangeRow = 0
    private var sectionRow = 0
    private var logoutRow = 0
    private var deleteRow = 0
    /**
     * Written in onCreate from the arguments, replaced in onCreateView by the stored login flag,
     * and set to false by the collector after a successful logout.
     */
    internal var loggedIn = false

    // ViewModel
    private var viewModel:LogoutViewModel? = null

    // 初期化
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ログイン状態をBundleから取得
        loggedIn = arguments?.run {
            // With no arguments or no USER_LOGIN key this yields false. onCreateView later
            // replaces the value with the preference read, so the argument only counts until the
            // view is built.
            if (containsKey("USER_LOGIN")) getBoolean("USER_LOGIN", false)
            else false
        }?:false
    }

    /**
     * Order matters here: viewModel and listAdapter must exist before rebuildRows runs at the end,
     * because rebuildRows calls notifyDataSetChanged on the adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View {
        // スクリーン名をセット
        fragmentTag = "UserAccountChangeFragment"
        // ホストActivity取得
        rootActivity = this.activity as RootActivityImpl
        // ユーザー情報編集がどういう状態で呼び出されたかでUIと機能を変える
        loggedIn = AppPreferences.getInstance(rootActivity).isAppUserLogin(rootActivity.appId)

        // MVVM設定
        viewModel = ViewModelProvider(
            this,
            LogoutViewModel.LogoutViewModelFactory(rootActivity)
        ).get(LogoutViewModel::class.java)

        // ListAdapter初期化
        listAdapter = UserAccountAdapter(rootActivity)

        // レイアウト生成
        fragmentView = FrameLayout(rootActivity).apply {
            setBackgroundColor(Color.parseColor("#f0f0f0"))
        }

        // fragmentViewにListViewを設定する
        // リスト項目のレイアウトを初期化する
        listView = ShopListView(rootActivity).apply {
            setLayoutManager(
                LinearLayoutManager(
                    this@UserAccountFragment.context,
                    RecyclerView.VERTICAL,
                    false
                )
            )
            isVerticalScrollBarEnabled = false
            val recyclerViewlayout =
                LayoutParamsProvider.createLayoutParams(-1, -1)
            (fragmentView as FrameLayout).addView(this, recyclerViewlayout)
        }.also {
            // ListAdapter設定
            it.adapter = listAdapter
        }

        // Navigation goes through callback.navigate with fragmentTag as the source and an action
        // string per row; only the user info edit row passes a bundle. The logout row instead
        // shows a dialog the user cannot dismiss by cancelling, and only "yes" calls
        // viewModel.logout with the app id and the stored user id.
        listView.setOnItemClickListener(object : ShopListView.OnItemClickListener {
            override fun onItemClick(v: View?, position: Int) {
                // 操作不可時の処理
                if (v != null) {
                    // A null or disabled row view ignores the tap. headerRow and sectionRow have
                    // no branch below, so tapping them does nothing.
                    if (!v.isEnabled) return
                    if (position == userInfoEditRow) {
                        // ユーザー詳細情報編集へ
                        // ユーザー情報編集に渡すパラメータ
                        val bundle = Bundle().apply {
                            // Tells the edit screen that it was opened from this account list.
                            putBoolean("USER_INFO_EDIT", true)
                        }
                        callback.navigate(
                            fragmentTag,
                            "move_user_info_edit",
                            bundle
                        )
                    } else if(position == accountEditRow) {
                        // ユーザー本登録編集へ
                        callback.navigate(
                            fragmentTag,
                            "move_user_account_edit",
                            null
                        )
                    } else if(position == emailChangeRow) {
                        // メールアドレス変更へ
                        callback.navigate(
                            fragmentTag,
                            "move_user_account_email_change",
                            null
                        )
                    } else if(position == passwordChangeRow) {
                        // パスワード変更へ
                        callback.navigate(
                            fragmentTag,
                            "move_user_account_password_change",
                            null
                        )
                        // ログアウト
                    } else if(position == logoutRow) {
                        // Alert表示
                        val alertDialog = AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.change_user_logout_confirm_text))
                            .setPositiveButton(getString(R.string.dialog_button_yes)) { _, _ ->
                                // ログアウト
                                viewModel?.logout(
                                    rootActivity.appId,
                                    AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId)
                                )
                            }
                            .setNegativeButton(getString(R.string.dialog_button_no)) { _, _ ->
                                return@setNegativeButton
                            }
                            .show()
                        // キャンセル不可
                        alertDialog.setCancelable(false)
                    // アカウント削除へ
                    } else if(position == deleteRow) {
                        callback.navigate(
                            fragmentTag,
                            "move_user_account_delete",
                            null
                        )
                    }
                }
            }
        })

        // リスト項目初期化
        rebuildRows()

        // Viewを返す
        return fragmentView
    }

    // MVVM
    override fun onPause() {
        super.onPause()
        // Clears the view model's state each time the screen pauses.
        viewModel?.resetState()
    }

    /**
     * Re-binds all rows, clears the activity's busy flag, sets the toolbar modes and, when
     * mainFragment is present, allows background running.
     */
    override fun onResume() {
        super.onResume()
        // リスト項目再設定
        listAdapter.notifyDataSetChanged()

        // ステータスチェック状態の解除
        rootActivity.resetBusyFlag()

        //TOOLバー・カート設定
        rootActivity.mainFragment?.run {
            //TOOL表示設定
            setLeftMode(1)     //編集
            setRightMode(1)  //ホーム
            setTopMode(4)     //カート
            setBottomMode(4)     //閉じる
            //バックグラウンド可
            rootActivity.runInBackground(true)
        }

        // Runs only when mainFragment2 is non-null; the block ignores that fragment and hides
        // through rootActivity.
        rootActivity.mainFragment2?.run {
            rootActivity.setFragmentVisible(false)
        }

    }

    // ViewmModel
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The coroutine belongs to the view lifecycle, so it is cancelled when the view is
        // destroyed. Inside it, collection restarts whenever the fragment's own lifecycle reaches
        // CREATED again, and every state is passed to UserAccountStateCollector.
        viewLifecycleOwner.lifecycleScope.launch {
            this@UserAccountFragment.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.state?.collect(UserAccountStateCollector(this@UserAccountFragment))
            }
        }
    }

    // リスト項目設定
    internal fun rebuildRows() {
        // Positions are handed out in display order. Example: logged in, with both
        // use_free_userinfo and use_account_login equal to 1, gives header 0, user info 1, account
        // 2, email 3, password 4, section 5, logout 6, delete 7 and itemCount 8. Not logged in,
        // with use_free_userinfo equal to 0, gives header 0, delete 1 and itemCount 2. Each
        // resource must parse as an integer, or toInt throws NumberFormatException.
        var row = 0

        // Headerセクション用タイトル
        headerRow = row
        row += 1

        // When logged out, the account, email, password and logout rows are always hidden. The
        // blank section row appears only together with the user info row.
        if(!loggedIn) {
            // ユーザー情報編集
            userInfoEditRow = if(getString(R.string.use_free_userinfo).toInt() == 1) row++ else -1

            // 以下、ログイン時のみ表示
            accountEditRow = -1
            emailChangeRow = -1
            passwordChangeRow = -1

            // Header(空欄)セクション用タイトル
            sectionRow = if(getString(R.string.use_free_userinfo).toInt() == 1) row++ else -1

            // ログアウトボタン
            logoutRow = -1
        } else {
            // ユーザー情報編集
            userInfoEditRow = if(getString(R.string.use_free_userinfo).toInt() == 1) row++ else -1

            // ログイン時のみ表示
            if(getString(R.string.use_account_login).toInt() == 1) {
                // ユーザー情報変更
                accountEditRow = row++
                // メールアドレス変更
                emailChangeRow = row++
                // パスワード変更
                passwordChangeRow = row++
                // Header(空欄)セクション用タイトル
                sectionRow = row++

                // ログアウトボタン
                logoutRow = row++
            } else {
                // アカウントログイン無効時は表示しない
                // ユーザー情報変更
                accountEditRow = -1
                // メールアドレス変更
                emailChangeRow = -1
                // パスワード変更
                passwordChangeRow = -1

                // フリーカスタマーフラグが有効の場合のみ表示
                sectionRow = if(getString(R.string.use_free_userinfo).toInt() == 1) row++ else -1

                // ログアウトボタン
                logoutRow = -1
            }
        }

        // 以下、常時表示
        // 退会用
        deleteRow = row++

        itemCount = row

        // Called again after logout, so the list shrinks to the logged-out layout without
        // rebuilding the fragment.
        listAdapter.notifyDataSetChanged()
    }

    // ListAdapter
    inner class UserAccountAdapter(private val context: Context) : ShopListView.ListAdapterBase() {
        /**
         * Reads the count from the fragment, so it always matches the positions last set by
         * rebuildRows.
         */
        override fun getItemCount(): Int {
            return this@UserAccountFragment.itemCount
        }

        override fun getItemViewType(position: Int):Int {
            // The header is checked first. Hidden rows hold -1 and never match, and any position
            // that matches no field falls through to NONE_CELL.
            if(position == headerRow) {
                // ヘッダー(ユーザー情報)
                return CellType.HEADER_CELL.viewType()
            } else if(position == userInfoEditRow ||
                position == accountEditRow ||
                position == emailChangeRow ||
                position == passwordChangeRow ||
                position == logoutRow ||
                position == deleteRow) {
                // ユーザー情報編集ほか
                return CellType.TEXT_ARROW_CELL.viewType()
            } else if(position == sectionRow) {
                // Header(空欄)セクション用タイトル
                return CellType.SECTION_CELL.viewType()
            }
            // onCreateViewHolder turns this fallback type into a white HeaderCell, so even an
            // unmatched position still gets a view.
            return CellType.NONE_CELL.viewType()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            var view:View? = null

            // A cell's class and base colour are chosen here by view type alone; per-row text is
            // set later in onBindViewHolder.
            if(viewType == CellType.HEADER_CELL.viewType()) {
                view = HeaderCell(context)
                (view as HeaderCell).setBackgroundColor(Color.parseColor("#f0f0f0"))
            } else if(viewType == CellType.TEXT_ARROW_CELL.viewType()) {
                view = TextArrowCell(context)
                (view as TextArrowCell).setBackgroundColor(Color.parseColor("#ffffff"))
            } else if(viewType == CellType.SECTION_CELL.viewType()) {
                view = SectionCell(context)
            } else {
                // 該当タイプ無し
                view = HeaderCell(context)
                (view as HeaderCell).setBackgroundColor(Color.parseColor("#ffffff"))
            }

            // All cell kinds share the same holder class, so onBindViewHolder tells them apart
            // through itemViewType and casts itemView.
            return ShopListView.ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = holder.itemViewType
            if(type == CellType.HEADER_CELL.viewType()) {
                // ヘッダー行
                val headerCell = holder.itemView as HeaderCell
                // The title is chosen by loggedIn at bind time, so after logout the rebuild shows
                // the logged-out title.
                if(position == headerRow) {
                    // データセット
                    if(loggedIn) {
                        headerCell.setTitle(getString(R.string.change_customer_information_text), false)
                    } else {
                        headerCell.setTitle(getString(R.string.change_user_information_text), false)
                    }
                }
            } else if(type == CellType.TEXT_ARROW_CELL.viewType()) {
                // Text + 右矢印
                val textArrowCell = holder.itemView as TextArrowCell
                // setItemWithFlags gets two opposite flags taken from loggedIn, and the password
                // row passes them in reverse order. The delete row always passes false then true,
                // whatever the login state.
                if(position == userInfoEditRow) {
                    // データセット
                    textArrowCell.setItemWithFlags(getString(R.string.change_user_info_edit_text),
                        loggedIn,
                        !loggedIn)
                } else if(position == accountEditRow) {
                    // データセット
                    textArrowCell.setItem(getString(R.string.change_customer_info_edit_text),
                        loggedIn)
                } else if(position == emailChangeRow) {
                    // データセット
                    textArrowCell.setItem(getString(R.string.change_user_email_edit_text),
                        loggedIn)
                } else if(position == passwordChangeRow) {
                    // データセット
                    textArrowCell.setItemWithFlags(getString(R.string.change_user_password_edit_text),
                        !loggedIn,
                        loggedIn)
                } else if(position == logoutRow) {
                    // データセット
                    textArrowCell.setItem(getString(R.string.change_user_logout_text),
                        loggedIn)
                } else if (position == deleteRow) {
                    // データセット
                    textArrowCell.setItemWithFlags(getString(R.string.change_user_delete_text),
                        false,
                        true)
                }
            } else if(type == CellType.SECTION_CELL.viewType()) {
                // セクション用ブランク行
                val sectionCell = holder.itemView as SectionCell
                // The section cell's tag is set to its row position; its background gets a
                // drawable and is then set to the light grey colour.
                sectionCell.tag = position
                sectionCell.background = sectionCell.createDrawable(context, 2131230916, Color.BLACK)

                //背景色
                sectionCell.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
        }

        // リスト項目選択操作制御
        override fun isClickableRow(vh: RecyclerView.ViewHolder?): Boolean {
            // Returns false for a null holder. Otherwise it allows the same six rows that
            // getItemViewType maps to TEXT_ARROW_CELL, read through bindingAdapterPosition.
            var mode = false
            vh?.let {
                val index = vh.bindingAdapterPosition
                mode =  if(index == userInfoEditRow ||
                    index == accountEditRow ||
                    index == emailChangeRow ||
                    index == passwordChangeRow ||
                    index == logoutRow ||
                    index == deleteRow) {
                    true
                } else {
                    // 操作不可
                    false
                }
            }
            return mode
        }
    }
}
