/*
 * Builds the app's single-line InputTextField variants and the login-button styling from one
 * shared recipe. Each create factory makes a new field and sets, in the same order, 15dip black
 * text with a placeholder-colored hint, a black cursor, three backgrounds from ButtonShapes.shapes
 * and text padding, then calls applyStyle(). After that call it varies only the hint,
 * focusability, trailing icon, input type and the length or katakana filters before returning the
 * field. The factories keep no state of their own. The three helpers at the end read the optional
 * login-screen design settings from the activity's view model, and fall back to resource colors
 * when those settings are absent.
 */
package jp.gartador.kobeshoes.fragment.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Button
import androidx.core.content.ContextCompat

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl
import app.storage.ButtonShapes
import app.storage.DisplayUnits

/**
 * The class is abstract and declares nothing outside its companion object, so callers reach every
 * factory through the class name and never hold an instance.
 */
abstract class EditTextStyles {

    /**
     * katakanaFilter is private here and is wired in only by createKanaFilteredField; the other
     * factories install length filters alone.
     */
    companion object Factory {

        // Rejects any input that is not made up entirely of full-width katakana
        private fun katakanaFilter(
            source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
        ): CharSequence {
            // The whole source is matched, and start, end, dest, dstart and dend are not used, so
            // a paste that mixes katakana with any other character is dropped entirely. For
            // example, "アイa" becomes "" and nothing is inserted. An empty source, as sent on
            // deletion, fails the + match and yields "". That is the same empty replacement, so
            // deletions still go through. Characters outside U+30A1 to U+30F6, such as hiragana or
            // ASCII, are rejected.
            return if (source.matches(Regex("^[\u30a1-\u30f6]+$"))) {
                source
            } else {
                ""
            }
        }

        /**
         * Read-only field limited to 12 characters, with an optional trailing icon
         */
        fun createNameField(
            rootActivity: RootActivityImpl,
            showIcon: Boolean
        ): InputTextField {
            // rootActivity serves both as the Context that owns the field and as the source of
            // every color, drawable and string looked up below.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            // Passing null as the theme to getColor resolves the color resource without theme
            // attributes. The same call form is used for every color in this file.
            editText.setTextColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            editText.setHintTextColor(
                rootActivity.resources.getColor(
                    R.color.colorTextPlaceHolder, null
                )
            )

            // Cursor
            editText.setCursorColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            // The cursor height is an Int returned by DisplayUnits.dp.toPx, while the width is
            // passed as the raw Float 1F. The two setters take different parameter types, so the
            // two values are not computed the same way.
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused: Drawable = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow: Drawable =
                ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading: Drawable = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            // The three drawables are positional: focused, focused shadow, then loading. The first
            // two are built with false and the loading one with true, and every factory here
            // passes them in this order.
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            // Padding is left 10, top 0, right 10, bottom 15, each run through
            // DisplayUnits.dp.toPx except the literal 0 top. Only createHintedField ever changes
            // the top value.
            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            // applyStyle() runs only after the text, cursor, background and padding setters above
            // have all been called. The line count, input type, focusability and filters are set
            // after it.
            editText.applyStyle()

            // maxLines only caps the height, while setLines(1) sets both the minimum and the
            // maximum to one line, so the field is exactly one line tall.
            editText.maxLines = 1
            editText.setLines(1)

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_NORMAL)
            // Turning off focus keeps the field from taking keyboard focus, so the user cannot
            // type into it directly. This read-only behaviour is shared with
            // createFieldWithMaxLength and createHintedField.
            editText.isFocusable = false

            // Show trailing icon
            if (showIcon) {
                // The drawable goes in the third slot, which is the right-hand side, and keeps its
                // own intrinsic size. The id is a numeric literal, and the same literal is used by
                // all three factories that accept showIcon.
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, rootActivity.resources.getDrawable(2131230903, null), null
                )
            }
            // Pre-config
            val ALLOWED_NUMBER_OF_CHARS = 12
            // setFilters replaces any filter array already on the field. LengthFilter(12) keeps
            // only the leading part of an insertion that fits. For example, with 10 characters
            // present, pasting "ABCDE" inserts "AB", and at 12 characters every insertion becomes
            // "".
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(ALLOWED_NUMBER_OF_CHARS),
                )
            )

            return editText
        }

        /**
         * Generic field with a limited number of characters
         */
        fun createFieldWithMaxLength(
            context: Context,
            hintString: String,
            maxLength: Int,
            showIcon: Boolean
        ): InputTextField {
            // This factory takes a plain Context rather than a RootActivityImpl, so it can be
            // called from any Context. Every lookup below goes through context.resources.
            val editText = InputTextField(context)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(context.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(context.resources.getColor(R.color.colorTextPlaceHolder, null))
            // The hint text is supplied by the caller. It is set after the hint color, and this
            // order has no effect on the result, since the two setters are independent.
            editText.hint = hintString

            // Cursor
            editText.setCursorColor(context.resources.getColor(R.color.colorBlack, null))
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(context, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(context, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(context, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            // PaddingText
            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)

            // Handle inputType
            editText.setValidationInputType(16)
            // As in createNameField, the field cannot take focus. Its content is therefore
            // expected to arrive through code rather than the keyboard.
            editText.isFocusable = false

            // Show trailing icon
            if (showIcon) {
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, context.resources.getDrawable(2131230903, null), null
                )
            }
            // The caller's maxLength goes straight into LengthFilter. A value of 0 or less leaves
            // no room, so every insertion is replaced by "".
            editText.setFilters(
                arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength)),
            )

            return editText
        }

        /**
         * Email field
         */

        fun createEmailField(
            rootActivity: RootActivityImpl,
        ): InputTextField {
            // The email field stays focusable, unlike the name and hinted fields, so it accepts
            // typed input.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            editText.setHintTextColor(
                rootActivity.resources.getColor(
                    R.color.colorTextPlaceHolder, null
                )
            )
            // The hint comes from a string resource, so it follows the device locale rather than a
            // caller argument.
            editText.hint = rootActivity.resources.getString(R.string.login_enter_email_text)

            // Cursor
            editText.setCursorColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            // PaddingText
            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)
            // END ellipsizing truncates overflowing text with a trailing ellipsis. Only the email,
            // numeric and kana factories set it.
            editText.ellipsize = TextUtils.TruncateAt.END

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

            // Email input is capped at 50 characters; the cap is fixed here and is not a
            // parameter.
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(50),
                )
            )

            return editText
        }

        /**
         * Numeric field
         */

        fun createNumericField(
            rootActivity: RootActivityImpl,
            maxLength: Int,
        ): InputTextField {
            // The numeric field takes its length cap from the caller and, like the email field,
            // remains focusable.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            editText.setHintTextColor(
                rootActivity.resources.getColor(
                    R.color.colorTextPlaceHolder, null
                )
            )

            // Cursor
            editText.setCursorColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            // PaddingText
            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)
            editText.ellipsize = TextUtils.TruncateAt.END

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_CLASS_NUMBER)

            // maxLength is used as given. For example, with maxLength 4 and "123" present, pasting
            // "456" inserts only "4".
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(maxLength),
                )
            )

            return editText
        }

        /**
         * Password field
         */

        fun createPasswordField(
            rootActivity: RootActivityImpl
        ): InputTextField {
            // The password field is focusable, has a resource hint and a fixed cap, and sets no
            // ellipsize.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            editText.setHintTextColor(
                rootActivity.resources.getColor(
                    R.color.colorTextPlaceHolder, null
                )
            )
            // As with the email field, the hint comes from a string resource rather than from the
            // caller.
            editText.hint = rootActivity.resources.getString(R.string.login_enter_password_text)

            // Cursor
            editText.setCursorColor(
                rootActivity.resources.getColor(
                    R.color.colorBlack, null
                )
            )
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            // PaddingText
            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)

            // Password input is capped at 20 characters.
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(20),
                )
            )

            return editText
        }

        /**
         * Field with a hint and an optional stroked border
         */

        fun createHintedField(
            rootActivity: RootActivityImpl,
            hintString: String,
            hasBoldBorder: Boolean,
            showIcon: Boolean
        ): InputTextField {
            // hasBoldBorder changes two things together, the focused background and the top
            // padding; showIcon only adds the trailing drawable.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))
            editText.hint = hintString

            // Cursor
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused: Drawable = if (hasBoldBorder) {
                // The !! throws NullPointerException if ContextCompat.getDrawable returns null for
                // this resource, so the bold-border path needs that drawable to exist.
                ContextCompat.getDrawable(
                    rootActivity,
                    R.drawable.shape_rounded_corners_1dp_stroke
                )!!
            } else {
                // Without a bold border, the focused background is the same ButtonShapes one used
                // by every other factory.
                ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            }
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            val paddingLeft = DisplayUnits.dp.toPx(10F)
            // The top padding is 15 through DisplayUnits.dp.toPx only with a bold border, and 0
            // otherwise. This is the only factory where the top padding varies.
            val paddingTop = if (hasBoldBorder) {
                DisplayUnits.dp.toPx(15F)
            } else {
                0
            }
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)

            // Handle inputType
            editText.setValidationInputType(16)
            // Like the name field, the hinted field cannot take keyboard focus.
            editText.isFocusable = false

            // Show trailing icon
            if (showIcon) {
                editText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, rootActivity.resources.getDrawable(2131230903, null), null
                )
            }
            // Pre-config
            val ALLOWED_NUMBER_OF_CHARS = 12
            // The cap is a fixed 12 whatever hint is shown, since this factory takes no length
            // parameter.
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(ALLOWED_NUMBER_OF_CHARS),
                )
            )

            return editText
        }

        /**
         * Zip code field
         */

        fun createZipCodeField(
            rootActivity: RootActivityImpl
        ): InputTextField {
            // The zip-code field takes only the activity, so its hint, input type and 7-character
            // cap are all fixed.
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))
            editText.hint = rootActivity.resources.getString(R.string.register_zip_code_place_holder_text)

            // Cursor
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_CLASS_NUMBER)

            // At most 7 characters are accepted. An eighth insertion is replaced by "".
            editText.setFilters(
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(7),
                )
            )

            return editText
        }

        /**
         * This factory sets no hint, leaves the field focusable and ellipsizes at the end.
         * kanaFilter decides whether katakanaFilter joins the length limit.
         */
        fun createKanaFilteredField(
            rootActivity: RootActivityImpl,
            maxLength: Int,
            kanaFilter: Boolean
        ): InputTextField {
            val editText = InputTextField(rootActivity)

            // Text
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F)
            editText.setTextColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            editText.setHintTextColor(rootActivity.resources.getColor(R.color.colorTextPlaceHolder, null))

            // Cursor
            editText.setCursorColor(rootActivity.resources.getColor(R.color.colorBlack, null))
            val cursorHeight: Int = DisplayUnits.dp.toPx(20F)
            editText.setCursorSize(cursorHeight)
            val cursorWidth = 1F
            editText.setCursorWidth(cursorWidth)

            // Background
            val bgFocused = ButtonShapes.shapes.createFocusedBackground(rootActivity, false)
            val bgFocusedShadow = ButtonShapes.shapes.createFocusedShadowBackground(rootActivity, false)
            val bgOnLoading = ButtonShapes.shapes.createLoadingBackground(rootActivity, true)
            editText.setBackgrounds(bgFocused, bgFocusedShadow, bgOnLoading)

            val paddingLeft = DisplayUnits.dp.toPx(10F)
            val paddingTop = 0
            val paddingRight = DisplayUnits.dp.toPx(10F)
            val paddingBottom = DisplayUnits.dp.toPx(15F)
            editText.setTextPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            editText.applyStyle()

            editText.maxLines = 1
            editText.setLines(1)
            editText.ellipsize = TextUtils.TruncateAt.END

            // Handle inputType
            editText.setValidationInputType(android.text.InputType.TYPE_CLASS_TEXT)

            // Filters run in array order, and each one receives the output of the one before it
            // when that output is not null. LengthFilter therefore trims the insertion first, and
            // katakanaFilter then checks only the part that fits.
            val filters: Array<InputFilter> = if (kanaFilter) {
                // For example, with maxLength 5 and 4 characters present, typing "アイ" is trimmed
                // to "ア" by LengthFilter and then accepted by katakanaFilter. Typing "あ" passes
                // the length check but becomes "".
                arrayOf(
                    InputFilter.LengthFilter(maxLength),
                    InputFilter { source, start, end, dest, dstart, dend ->
                        katakanaFilter(
                            source,
                            start,
                            end,
                            dest,
                            dstart,
                            dend
                        )
                    }
                )
            } else {
                // Without the kana filter, any text is accepted up to maxLength.
                arrayOf(
                    InputFilter.LengthFilter(maxLength)
                )
            }
            // Whichever array was chosen replaces the field's existing filters in one call.
            editText.setFilters(filters)

            return editText
        }

        /**
         * The result is a color string for the active button state, taken from the login-screen
         * design settings when the view model has them.
         */
        fun getActiveColorHex(rootActivity: RootActivityImpl): String {
            val loginColor = rootActivity.viewModel.designSettings()?.loginScreen
            // The configured buttonColor is returned unchanged, with no format check here. The
            // fallback masks off the alpha byte and prints six upper-case hex digits, so
            // 0xFF1A2B3C becomes "#1A2B3C" and 0xFF00FF00 becomes "#00FF00".
            return if (loginColor != null) loginColor.buttonColor
            else String.format("#%06X", 0xFFFFFF and rootActivity.getColor(R.color.colorDeleteButtonActive))
        }

        fun getPlaceholderColorHex(rootActivity: RootActivityImpl): String {
            // The placeholder color is formatted the same way as the fallback above, with alpha
            // dropped and zero-padded to six digits. It does not consult the design settings.
            return String.format("#%06X", 0xFFFFFF and rootActivity.getColor(R.color.colorTextPlaceHolder))
        }

        /**
         * The button's colors come from the login-screen design settings when present; otherwise
         * the button gets a fixed drawable and white text.
         */
        fun applyButtonStyle(rootActivity: RootActivityImpl, button: Button) {
            val loginColor = rootActivity.viewModel.designSettings()?.loginScreen
            if (loginColor != null) {
                ButtonShapes.shapes.applyButtonColor(button, loginColor.buttonColor)
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the configured textColor must be in a format it accepts. designSettings() is
                // read a second time here, and its loginScreen is forced with !!.
                button.setTextColor(Color.parseColor(rootActivity.viewModel.designSettings()?.loginScreen!!.textColor))
            } else {
                // The fallback replaces the whole background with a drawable resource rather than
                // calling applyButtonColor.
                button.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_active)
                button.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

    }
}
