/*
 * A text view that turns extra line spacing into equal top and bottom padding, with font padding
 * switched off so that the spacing alone sets the gap around the text.
 */
package lina.channel.ldc.app.ui.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.roundToInt

class LineHeightTextView : AppCompatTextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        //去掉字体内边距
        includeFontPadding = false
        // Re-applies the spacing read from the attributes so that the override below also runs
        // during construction.
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    }

    override fun setLineSpacing(add: Float, mult: Float) {
        super.setLineSpacing(add, mult)
        // Only purely additive spacing, with a multiplier of exactly 1, is mirrored into padding.
        // For example, add=9 gives round(4.5)=5 px at the top and bottom, and the left and right
        // padding are kept.
        if (mult == 1f && add != 0f) {
            val padding = (add / 2).roundToInt()
            setPadding(paddingLeft, padding, paddingRight, padding)
        }
    }
}
