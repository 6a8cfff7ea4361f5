/*
 * Draws a photo into a square bitmap that is 56 dp when selected and 40 dp otherwise. The square
 * is filled with a fixed colour parsed from a hex string when selected and with white when not.
 * The photo is then drawn over it, inset by 2 dp, so the fill shows as a frame.
 */
package net.daldetra.apcore.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import net.daldetra.aputils.utils.convertDpToPixel

/**
 * Square photo thumbnails with a white frame, larger and framed in the accent colour when selected;
 * selectedIconId, when set, is the drawable a selected photo shows instead.
 */
class PhotoIconGenerator(val context: Context, val selectedIconId: Int?) {

    fun generateIcon(bitmap: Bitmap, selected: Boolean): Bitmap {
        val size = convertDpToPixel(if (selected) 56f else 40f, context).toInt()
        val frame = convertDpToPixel(2f, context).toInt()
        val icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(icon)
        canvas.drawColor(if (selected) Color.parseColor("#FF8C00") else Color.WHITE)
        // The photo is stretched to the inner square without keeping its aspect ratio, and
        // filtering smooths the scaling. Example: 40 dp at density 2 gives an 80 px icon with a 4
        // px frame, so the photo fills 4 to 76.
        canvas.drawBitmap(bitmap, null, Rect(frame, frame, size - frame, size - frame), Paint(Paint.FILTER_BITMAP_FLAG))
        return icon
    }
}
