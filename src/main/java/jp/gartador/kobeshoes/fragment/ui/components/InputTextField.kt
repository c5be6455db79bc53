package jp.gartador.kobeshoes.fragment.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import androidx.appcompat.widget.AppCompatEditText

/**
 * A text field of the account and profile forms: its background shows whether it has the focus,
 * and its cursor has the form's colour and size.
 */
class InputTextField(context: Context) : AppCompatEditText(context) {
    private var focused: Drawable? = null
    private var unfocused: Drawable? = null
    private var loading: Drawable? = null
    private var cursorColor = 0
    /**
     * Zero until setCursorSize, which gives the cursor no height.
     */
    private var cursorHeight = 0
    private var cursorWidth = 1F

    fun setCursorColor(color: Int) {
        cursorColor = color
    }

    fun setCursorSize(height: Int) {
        cursorHeight = height
    }

    fun setCursorWidth(width: Float) {
        cursorWidth = width
    }

    /** The backgrounds while focused, while not focused, and while loading. */
    fun setBackgrounds(focused: Drawable, unfocused: Drawable, loading: Drawable) {
        this.focused = focused
        this.unfocused = unfocused
        this.loading = loading
    }

    fun setTextPadding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(left, top, right, bottom)
    }

    fun setValidationInputType(type: Int) {
        // 0 stands for plain text; any other value is used as given.
        inputType = if (type == 0) InputType.TYPE_CLASS_TEXT else type
    }

    /** Puts the backgrounds and the cursor in place; the background follows the focus. */
    fun applyStyle() {
        // The backgrounds are null until setBackgrounds, and a null background clears it.
        background = if (hasFocus()) focused else unfocused
        // This replaces any focus listener set earlier on the field.
        setOnFocusChangeListener { _, hasFocus -> background = if (hasFocus) focused else unfocused }
        // textCursorDrawable exists only from API 29; below it the system cursor stays.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            textCursorDrawable = GradientDrawable().apply {
                setColor(cursorColor)
                // The width is cut to whole pixels and is at least 1, e.g. 2.6 gives 2 and 0.5
                // gives 1.
                setSize(Math.max(1, cursorWidth.toInt()), cursorHeight)
            }
        }
    }

    /** Hint state: empty or filled shows the focus background again; invalid shows a red frame. */
    fun markEmpty() {
        background = if (hasFocus()) focused else unfocused
    }

    fun markFilled() {
        background = if (hasFocus()) focused else unfocused
    }

    fun markInvalid() {
        // The red frame stays until markEmpty, markFilled or the next focus change.
        background = GradientDrawable().apply { setStroke(3, android.graphics.Color.RED) }
    }
}
