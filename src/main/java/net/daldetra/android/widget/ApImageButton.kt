package net.daldetra.android.widget

import android.content.Context
import androidx.appcompat.widget.AppCompatImageButton

/**
 * The image button of the app's toolbar.
 */
class ApImageButton(context: Context) : AppCompatImageButton(context)
