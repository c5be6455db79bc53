package jp.gartador.kobeshoes.fragment.ui.cells

/** The kinds of row of the settings-like lists, by the view type their adapters use. */
enum class CellType {
    HEADER_CELL, TEXT_VALUE_CELL, TEXT_ARROW_CELL, TEXT_CHECK_CELL, SECTION_CELL, NONE_CELL;

    /**
     * The ordinal is the view type, so reordering the constants changes every adapter's view
     * types.
     */
    fun viewType() = ordinal
}
