/*
 * Drives the favourite-shop step of registration: one check row per shop from bannerStore, with
 * ticks kept in the activity's view model and stored in AppPreferences as a comma-separated id
 * string. Each onResume reloads the stored ids into selectedShopIds and the view model, then
 * refreshCheckRange sizes the list and redraws it. The inner adapter reads the fragment's index
 * fields to choose each row's cell and whether it is clickable. Both buttons store the selection
 * and move on to the introduction guide or the confirmation screen.
 */
package jp.gartador.kobeshoes.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.gartador.kobeshoes.fragment.ui.cells.TextArrowCell as ArrowCell
import jp.gartador.kobeshoes.fragment.ui.cells.HeaderCell as BlankCell
import jp.gartador.kobeshoes.fragment.ui.cells.CellType
import jp.gartador.kobeshoes.fragment.ui.cells.TextCheckCell as CheckCell
import jp.gartador.kobeshoes.fragment.ui.cells.TextValueCell

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.components.EditTextStyles
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.ui.components.ShopListView

import app.question.QuestionLookup
import app.storage.AppPreferences
import extensions.setAnimatedClickListener

/**
 * ユーザ会員登録（お気に入り店舗編集）
 */
class FavoriteShopFragment : AbstractCommonFragment() {

    private lateinit var rootActivity: RootActivityImpl
    private lateinit var registerShopLayout: ConstraintLayout
    private lateinit var listAdapter: FavoriteShopFragment.ShopListAdapter
    private lateinit var contentsView: LinearLayout
    private lateinit var listView: ShopListView
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button

    /**
     * Row count reported by the adapter; refreshCheckRange rebuilds it from zero on every resume.
     */
    private var itemCount = 0
    /**
     * Position of the navigation row, or -1 for none; refreshCheckRange sets -1 in each of its
     * branches.
     */
    private var arrowRowIndex = -1
    /**
     * Check rows fill the half-open range from checkStartIndex up to checkEndIndex; -1 for both
     * makes the range empty, and three shops give 0 and 3.
     */
    private var checkStartIndex = -1
    private var checkEndIndex = -1

    /**
     * Null until the first loadSelectedShops, which onCreateView uses to tell a first view
     * creation from a later one.
     */
    private var selectedShopIds: MutableList<Int>? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The cast and !! throw if the fragment is not attached to a RootActivityImpl.
        rootActivity = (activity as RootActivityImpl?)!!

        // お気に入りしたショップIDリストを初期化
        if (selectedShopIds == null) {
            // On the first view creation the stored string is emptied, so the first resume loads
            // no ticks; a later recreated view keeps what the buttons stored.
            AppPreferences.getInstance(rootActivity).setFavoriteShopIds(rootActivity.appId, "")
        }

        val view = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)
        bindViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        rootActivity.resetBusyFlag()

        if( rootActivity.mainFragment != null ) {
            rootActivity.mainFragment?.setHeaderLeftMode(1)
            rootActivity.mainFragment?.setHeaderRightMode(1)
            rootActivity.mainFragment?.setFooterLeftMode(4)
            rootActivity.mainFragment?.setFooterRightMode(4)
            rootActivity.runInBackground(true)
        }
        if( rootActivity.mainFragment2 != null ) {
            rootActivity.setFragmentVisible(false)
        }

        // Loading comes first so the redraw in refreshCheckRange happens after selectedShopIds and
        // the view model selection are rebuilt.
        loadSelectedShops()
        refreshCheckRange()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun bindViews(view: View) {

        // お気に入り店舗
        registerShopLayout = view.findViewById(R.id.register_favorite_shop_constraintLayout)

        // アダプタ
        listAdapter = ShopListAdapter(rootActivity)

        // ContentsView
        contentsView = view.findViewById(R.id.contents_linearLayout)

        // 一覧
        listView = ShopListView(rootActivity)
        listView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        listView.setVerticalScrollBarEnabled(false)
        contentsView.addView(listView, LayoutParamsProvider.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // リストのアダプタを設定
        listView.setAdapter(listAdapter)
        // Disabled views are ignored before any position check.
        listView.setOnItemClickListener(object: ShopListView.OnItemClickListener{

            // タップした時にリスナーが呼ばれる
            override fun onItemClick(clickedView: View?, position: Int) {

                if (clickedView != null) {

                    if (!clickedView.isEnabled) {
                        return
                    }

                    // The navigation row opens the category screen with memberToShop set to true.
                    if (position == arrowRowIndex) {
                        val args = Bundle()
                        args.putBoolean("memberToShop", true)
                        callback.navigate(fragmentTag, "move_category", args)
                    } else {
                        if (clickedView is CheckCell) {
                            // The state is read before toggling: an unticked row adds its id, a
                            // ticked one removes it, and the tick flips afterwards; an id of -1
                            // from QuestionLookup leaves the selection alone but the tick still
                            // flips.
                            val isCheck = clickedView.isChecked
                            // 何個目のセルかの特定
                            val answerId =
                                QuestionLookup.getQuestionId(position, checkStartIndex)
                            if (!isCheck) {
                                if (answerId != -1) {
                                    // 選択を追加
                                    rootActivity.viewModel.addSelectedId(answerId)
                                }
                            } else {
                                if (answerId != -1) {
                                    // 選択を解除
                                    rootActivity.viewModel.removeSelectedId(answerId)
                                }
                            }
                            clickedView.setChecked(!isCheck)
                        }
                    }
                }
            }

        })

        // 完了
        nextButton = view.findViewById(R.id.next_button)

        EditTextStyles.applyButtonStyle(rootActivity, nextButton )

        // The selection is written before navigating; the target depends on whether the session
        // still needs the introduction guide.
        setAnimatedClickListener(nextButton,activity,false) {
            storeSelectedShops()
            // 次の画面へ移動.
            if( RootActivityImpl.sessionHolder.needsIntroductionGuide() ){
                callback.navigate(fragmentTag, "move_introduction_guide", null)
            } else {
                callback.navigate(fragmentTag, "move_user_register_confirm", null)
            }
        }

        skipButton = view.findViewById(R.id.skip_button)
        // Same as the next button, except the selection is cleared before storeSelectedShops reads
        // it.
        setAnimatedClickListener(skipButton,activity,false) {
            // 前の画面から引き継いだ選択済み項目を全て削除
            rootActivity.viewModel.clearSelectedIds()

            storeSelectedShops()
            // 次の画面へ移動.
            if( RootActivityImpl.sessionHolder.needsIntroductionGuide() ){
                callback.navigate(fragmentTag, "move_introduction_guide", null)
            } else {
                callback.navigate(fragmentTag, "move_user_register_confirm", null)
            }
        }
    }

    /** Keeps the ticked shops as the stored favourite ids, which the member registration sends. */
    private fun storeSelectedShops() {
        // orEmpty turns a null selection into an empty list; ids 3 and 15 are stored as 3,15, and
        // no ids as an empty string.
        AppPreferences.getInstance(rootActivity).setFavoriteShopIds(rootActivity.appId, rootActivity.viewModel.selectedIds.orEmpty().joinToString(","))
    }

    /**
     * 選択済み項目を取得
     */
    private fun loadSelectedShops() {

        // Later calls also clear the view model selection, so stored ids do not pile onto the
        // previous ones.
        if (selectedShopIds == null) {
            selectedShopIds = mutableListOf()
        } else {
            selectedShopIds!!.clear()

            // 前の画面から引き継いだ選択済み項目を全て削除
            rootActivity.viewModel.clearSelectedIds()
        }
        val prefs = AppPreferences.getInstance(rootActivity)
        val csv = prefs.getFavoriteShopIds(rootActivity.appId)
        if (!csv.isNullOrEmpty() && csv.isNotBlank()) {
            val ids = csv.split(",")
            for (idStr in ids) {
                // Empty pieces and pieces with any non-digit are skipped: 3,,x,15 yields 3 and 15.
                if (idStr.isNotEmpty() and TextUtils.isDigitsOnly(idStr)) {
                    selectedShopIds!!.add(idStr.toInt())

                    // 再構築時にも選択情報を残す
                    rootActivity.viewModel.addSelectedId(idStr.toInt())
                }
            }
        }
    }

    /**
     * 表示用のコンテンツデータを組み立て
     */
    private fun refreshCheckRange() {
        itemCount = 0

        // Rows are built only when favourite-list mode or shop selection is on; `or` evaluates
        // both calls.
        if( RootActivityImpl.sessionHolder.isFavoriteListMode() or RootActivityImpl.sessionHolder.isShopSelectEnabled() ){
            var rowCount = 0
            // 項目を追加

            for(wItem in RootActivityImpl.bannerStore.getShopList() ) {
                rowCount += 1
            }

            // The check range starts at itemCount, which is 0 here, so five shops give start 0,
            // end 5 and itemCount 5.
            if (rowCount > 0) {
                arrowRowIndex = -1
                checkStartIndex = itemCount
                itemCount += rowCount
                checkEndIndex = itemCount
            } else {
                // 表示する項目が無い場合
                arrowRowIndex = -1
                checkStartIndex = -1
                checkEndIndex = -1
            }
        } else {
            // ShopList 無し
            arrowRowIndex = -1
            checkStartIndex = -1
            checkEndIndex = -1
        }

        listAdapter.notifyDataSetChanged()

    }

    /**
     * リストアダプター
     */
    inner class ShopListAdapter(private val context: Context) : ShopListView.ListAdapterBase() {

        /**
         * Check-range positions become check cells when either mode is on, otherwise value cells;
         * the navigation row gets an arrow cell, all else blank.
         */
        override fun getItemViewType(i: Int): Int {

            if (i >= checkStartIndex && i < checkEndIndex) {
                if (RootActivityImpl.sessionHolder.isFavoriteListMode() or RootActivityImpl.sessionHolder.isShopSelectEnabled()) {
                    return CellType.TEXT_CHECK_CELL.viewType()
                } else {
                    return CellType.TEXT_VALUE_CELL.viewType()
                }
            }
            if (i == arrowRowIndex) {
                return CellType.TEXT_ARROW_CELL.viewType()
            }
            return CellType.NONE_CELL.viewType()
        }

        /**
         * The navigation row is clickable; check rows only when shop selection is enabled, not in
         * favourite-list mode alone.
         */
        override fun isClickableRow(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder == null) {
                return false
            }
            val position: Int = holder.bindingAdapterPosition
            if (position == arrowRowIndex) {
                return true
            }
            if (RootActivityImpl.sessionHolder.isShopSelectEnabled()) {
                if (position >= checkStartIndex && position < checkEndIndex) {
                    return true
                }
            }
            return false
        }

        override fun getItemCount(): Int {
            // Reads the outer fragment's count, which is current only after refreshCheckRange.
            return this@FavoriteShopFragment.itemCount
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val view: View
            if (i == CellType.TEXT_CHECK_CELL.viewType()) {
                view = CheckCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (i == CellType.TEXT_ARROW_CELL.viewType()) {
                view = ArrowCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            } else if (i == CellType.TEXT_VALUE_CELL.viewType()) {
                view = TextValueCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            } else {
                view = BlankCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            }
            return ShopListView.ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            val itemViewType = holder.getItemViewType()
            if (itemViewType == CellType.TEXT_VALUE_CELL.viewType()) {
                val textValueCell = holder.itemView as TextValueCell
                // Value cells are filled only in favourite-list mode, with the name from
                // findShopName in grey.
                if (RootActivityImpl.sessionHolder.isFavoriteListMode() and (i >= checkStartIndex && i < checkEndIndex)) {
                    textValueCell.setQuestion(findShopName(i), "", i != checkEndIndex, false)
                    textValueCell.setTextColor("#bbbbbb")
                }
            } else if (itemViewType == CellType.TEXT_CHECK_CELL.viewType()) {
                val textCheckCell = holder.itemView as CheckCell
                if (i >= checkStartIndex && i < checkEndIndex) {
                    // 店舗名と選択状態
                    val answer = QuestionLookup.getAnswerPair(
                        rootActivity,
                        i,
                        checkStartIndex
                    )
                    if (answer.first.isNotEmpty()) {
                        textCheckCell.setCheckItem(answer.first, answer.second, true, false)
                        textCheckCell.setDividerColor("#DDDDDD")
                    }
                }
            } else if (itemViewType == CellType.TEXT_ARROW_CELL.viewType()) {
                val arrowCell = holder.itemView as ArrowCell
                if (i == arrowRowIndex) {
                    arrowCell.setItem(getString(R.string.setting_user_register_shop_text), true)
                }
            }
        }

        /**
         * Uses the row's offset from checkStartIndex as an index into selectedShopIds, then
         * searches bannerStore's list for that id. With start 0 and ids 12 and 7, row 1 finds id
         * 7's name and row 2 returns an empty string.
         */
        private fun findShopName(i:Int) : String {

            // 選択済みIDに対応する店舗名を返す
            val shopList = RootActivityImpl.bannerStore.getShopList()
            if(i - checkStartIndex > selectedShopIds!!.size - 1) {
                return ""
            }

            for( index in 0..(shopList.size-1)) {
                if (shopList.get(index).id == selectedShopIds!!.get(i-checkStartIndex)) {
                    return shopList.get(index).shopName
                }
            }

            return ""
        }
    }
}
