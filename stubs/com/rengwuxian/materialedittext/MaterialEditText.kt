// Stand-in for MaterialEditText (com.rengwuxian.materialedittext 2.1.4, built on the old support library):
// an androidx AppCompatEditText that shows a helper text in small type below the field.
package com.rengwuxian.materialedittext

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Only the helper text is implemented; the library's met_ attributes in attrs, such as its
 * floating label, are not read here.
 */
open class MaterialEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) :
    AppCompatEditText(context, attrs, defStyleAttr) {

    private val helperPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var helperText: CharSequence? = null
        set(value) {
            field = value
            helperPaint.textSize = textSize * 0.75f
            helperPaint.color = currentHintTextColor
            setPadding(paddingLeft, paddingTop, paddingRight, if (value == null) paddingTop else (helperPaint.textSize * 1.5f).toInt())
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        helperText?.let {
            canvas.drawText(it, 0, it.length, (scrollX + paddingLeft).toFloat(), (scrollY + height - helperPaint.descent()), helperPaint)
        }
    }
}
