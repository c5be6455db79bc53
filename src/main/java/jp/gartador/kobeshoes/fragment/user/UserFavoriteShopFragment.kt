/*
 * Shows a list of favourite shops as checkable rows and turns each tap into a favourite register
 * or unregister request. onCreateView inflates the layout and calls setupViews, which builds the
 * list, its adapter and the tap handler. Each onResume sets up the main fragment's buttons and
 * calls refreshList, which counts the shops in bannerStore and stores itemCount and the
 * favoriteStart/favoriteEnd range. The inner adapter reads those same fields to decide the row
 * count, which rows can be clicked, each row's cell type and what it shows, so refreshList must
 * run before the list can show anything.
 */
package jp.gartador.kobeshoes.fragment.user

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.gartador.kobeshoes.fragment.ui.cells.TextArrowCell as ArrowCell
import jp.gartador.kobeshoes.fragment.ui.cells.HeaderCell as BlankCell
import jp.gartador.kobeshoes.fragment.ui.cells.CellType
import jp.gartador.kobeshoes.fragment.ui.cells.TextCheckCell
import jp.gartador.kobeshoes.fragment.ui.cells.TextValueCell

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import jp.gartador.kobeshoes.common.fragment.AbstractCommonFragment
import jp.gartador.kobeshoes.fragment.ui.components.LayoutParamsProvider
import jp.gartador.kobeshoes.fragment.ui.components.ShopListView

import app.question.QuestionLookup

/*
 * 会員お気に入り店舗登録画面
 */
class UserFavoriteShopFragment : AbstractCommonFragment() {

    /**
     * Set in onCreateView and read by onResume, setupViews and the adapter, so none of these may
     * run before onCreateView.
     */
    private lateinit var rootActivity: RootActivityImpl

    private lateinit var listAdapter: FavoriteShopAdapter
    private lateinit var contentsView: LinearLayout
    private lateinit var listView: ShopListView

    /**
     * Row count that the adapter reports; refreshList rebuilds it from zero each time.
     */
    private var itemCount = 0

    /**
     * Half-open range [favoriteStart, favoriteEnd) of favourite rows; with both at -1 no position
     * passes the range check, because no position is below -1.
     */
    private var favoriteStart = 0
    private var favoriteEnd = 0

    private lateinit var buttonsLinearLayout: LinearLayout
    private lateinit var registerFavoriteShopLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passed as the source tag when the tap handler calls callback.navigate.
        fragmentTag = "UserFavoriteShopFragment"
        // Throws ClassCastException if the host activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_user_register_favorite_shop, container, false)

        // Must follow the rootActivity assignment, since setupViews passes rootActivity to the
        // adapter and the list view.
        setupViews(view)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        rootActivity.resetBusyFlag()

        // Button modes and runInBackground(true) are applied only when a main fragment exists.
        if (rootActivity.mainFragment != null) {
            rootActivity.mainFragment.setLeftButtonMode(1)
            rootActivity.mainFragment.setLeftSubButtonMode(1)
            rootActivity.mainFragment.setRightButtonMode(4)
            rootActivity.mainFragment.setRightSubButtonMode(4)
            rootActivity.runInBackground(true)
        }

        if (rootActivity.mainFragment2 != null) {
            rootActivity.setFragmentVisible(false)
        }

        // Runs on every resume, so the row count and range follow the current shop list.
        refreshList()
    }

    private fun setupViews(view: View) {

        registerFavoriteShopLayout = view.findViewById(R.id.register_favorite_shop_constraintLayout)

        // The adapter gets the activity as its Context and uses it to build cells.
        listAdapter = FavoriteShopAdapter(rootActivity)
        contentsView = view.findViewById(R.id.contents_linearLayout)
        listView = ShopListView(rootActivity)
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false

        // The list fills the width of the contents container and takes the height of its rows.
        contentsView.addView(
            listView,
            LayoutParamsProvider.createParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        listView.adapter = listAdapter
        listView.setOnItemClickListener(object : ShopListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Null views and disabled rows are ignored.
                if (view == null || !view.isEnabled) {
                    return
                }

                // Only TextCheckCell rows react to a tap; taps on any other cell type do nothing.
                when (view) {
                    is TextCheckCell -> {
                        // Read before the toggle below, so !checked is the state the row is about
                        // to take.
                        val checked = view.isChecked

                        // お気に入りカテゴリ
                        val favoriteIdIdx = QuestionLookup.getQuestionId(position, favoriteStart)
                        if (favoriteIdIdx != -1) {
                            val param = Bundle()
                            param.putBoolean("FAVORITE_REGIST", !checked)   // true: お気に入り登録(現在未チェックの場合)
                            param.putInt("FAVORITE_ID", favoriteIdIdx)
                            callback.navigate(fragmentTag, "FAVORITE_CHANGE", param)
                        }

                        // チェック状態を変更する
                        view.setChecked(!checked)
                    }
                }
            }
        })

        // The buttons bar in the layout is hidden on this screen.
        buttonsLinearLayout = view.findViewById(R.id.buttons_linearLayout)
        buttonsLinearLayout.visibility = View.GONE
    }

    /**
     * 一覧表示更新
     */
    private fun refreshList() {
        // Starting at zero makes favoriteStart 0 whenever there are shops.
        itemCount = 0

        // お気に入りカテゴリ
        if (
            (RootActivityImpl.sessionHolder.hasFavoriteFeature() or RootActivityImpl.sessionHolder.isFavoriteEnabled())
        ) {
            // The shops are counted by iterating, so any iterable result will work.
            val favoriteArray = RootActivityImpl.bannerStore.getShopList()
            var favoriteNum = 0
            for (item in favoriteArray){
                favoriteNum++
            }
            // For example, 3 shops give favoriteStart 0, itemCount 3 and favoriteEnd 3, which
            // makes positions 0 to 2 favourite rows.
            if (favoriteNum > 0) {
                favoriteStart = itemCount
                itemCount += favoriteNum
                favoriteEnd = itemCount
            } else {
                // With no shops, itemCount stays 0 and the list is empty.
                favoriteStart = -1
                favoriteEnd = -1
            }
        } else {
            favoriteStart = -1
            favoriteEnd = -1
        }

        // Makes the list ask for the count and view types again and rebind every row.
        listAdapter.notifyDataSetChanged()
    }

    /**
     * An inner class, so it can read the fragment's itemCount and range fields directly.
     */
    inner class FavoriteShopAdapter(private val context: Context): ShopListView.ListAdapterBase() {

        override fun getItemCount(): Int {
            return this@UserFavoriteShopFragment.itemCount
        }
        override fun isClickableRow(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder != null) {
                // The range check is false for any position outside it, including -1, so such a
                // row is not clickable.
                val position = holder.bindingAdapterPosition
                if ( position < favoriteEnd && favoriteStart <= position ){ return true }
            }
            return false
        }
        override fun getItemViewType(position: Int): Int {
            // Rows in the range become check cells while either favourite flag is true; if both
            // flags have since turned false they become plain value cells instead.
            if ( position < favoriteEnd && favoriteStart <= position ){
                if (
                    (RootActivityImpl.sessionHolder.hasFavoriteFeature() or RootActivityImpl.sessionHolder.isFavoriteEnabled())
                ) {
                    return CellType.TEXT_CHECK_CELL.viewType()
                } else {
                    return CellType.TEXT_VALUE_CELL.viewType()
                }
            } else { return CellType.NONE_CELL.viewType() }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder.itemViewType == CellType.TEXT_VALUE_CELL.viewType() ) {
                val textValueCell = holder.itemView as TextValueCell
                if ( position < favoriteEnd && favoriteStart <= position ){
                    // The value cell gets the question text, an empty answer and grey text.
                    val type1name = QuestionLookup.getQuestionText(position, favoriteStart)
                    val answertext = ""

                    val line = position != favoriteEnd

                    textValueCell.setQuestion(type1name, answertext, line, false)
                    textValueCell.setTextColor("#bbbbbb")
                }

            } else if (holder.itemViewType == CellType.TEXT_CHECK_CELL.viewType()) {
                val checkCell = holder.itemView as TextCheckCell

                if ( position < favoriteEnd && favoriteStart <= position ){
                    // The row is filled only when the first value of the pair is non-empty.
                    var ansPair = QuestionLookup.getAnswerPair(rootActivity, position, favoriteStart)
                    if (ansPair.first.isNotEmpty()) {
                        checkCell.setCheckItem(ansPair.first, ansPair.second, true, false)

                        //　セル間の線カラーを設定
                        checkCell.setDividerColor("#DDDDDD")
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            // Each view type is mapped to its cell class with a white background; any other type,
            // including NONE_CELL, gets a BlankCell.
            val cell = if (viewType == CellType.TEXT_CHECK_CELL.viewType()) {
                TextCheckCell(context)
                    .also { it.setBackgroundColor(Color.parseColor("#ffffff")) }

            } else if (viewType == CellType.TEXT_ARROW_CELL.viewType()) {
                ArrowCell(context)
                    .also { it.setBackgroundColor(Color.parseColor("#ffffff")) }

            } else if (viewType == CellType.TEXT_VALUE_CELL.viewType()) {
                TextValueCell(context)
                    .also { it.setBackgroundColor(Color.parseColor("#ffffff")) }
            } else {
                BlankCell(context)
                    .also { it.setBackgroundColor(Color.parseColor("#ffffff")) }
            }

            return ShopListView.ItemViewHolder(cell)
        }
    }
}
