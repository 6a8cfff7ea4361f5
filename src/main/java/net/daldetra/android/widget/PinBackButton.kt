/*
 * Runs a sliding bar that shows a trail's title or briefly flashes a message. Setting trailId
 * reads the Trail from the data Realm into titleTextView. updateMode and showMessage share mode:
 * it decides which slide runs, and showMessage's slide-out sets it back to Invisible when the
 * animation ends.
 */
package net.daldetra.android.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.toPx
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail

class PinBackButton : FrameLayout {
    enum class Mode {
        Invisible,
        Visible
    }

    var mode: Mode = Mode.Invisible

    val backModeLayout: View by lazy { findViewById<RelativeLayout>(R.id.backModeLayout) }
    val messageTextView: TextView by lazy { findViewById<TextView>(R.id.pinMessageTextView) }
    val titleTextView: TextView by lazy { findViewById<TextView>(R.id.pinTrailTitleTextView) }

    var trailId: Int? = null
        set(value) {
            // Only a changed, non-null id triggers a query; null or an id with no matching Trail
            // leaves the old title shown.
            if (field != value) {
                value?.let {
                    // use closes the Realm once the title has been copied into the view.
                    AppSession.Session.getDataRealm().use { realm ->
                        realm.where(Trail::class.java).equalTo("id", it).findFirst()?.let { trail ->
                            titleTextView.text = trail.title
                        }
                    }
                }
            }

            field = value
        }

    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
            : super(context, attrs, defStyle) {
    }

    /** Update pin/back button mode */
    fun updateMode(newMode: Mode) {
        // Slides run only on a real change, e.g. Invisible to Visible goes from an offset of
        // 44.toPx() to 0; passing the current mode again only resets the layouts below.
        if (newMode === Mode.Visible && mode === Mode.Invisible) {
            startAnimation(SlideAnimation(this, 44.toPx(), 0))
        }
        else if (newMode === Mode.Invisible && mode === Mode.Visible) {
            startAnimation(SlideAnimation(this, 0, 44.toPx()))
        }

        // Any message still on screen is replaced by the back layout.
        backModeLayout.visibility = View.VISIBLE
        messageTextView.visibility = View.GONE
        mode = newMode
        requestLayout()
    }

    /** Show a message in place of the pin button, then slide out and become invisible */
    fun showMessage(message: String) {
        messageTextView.text = message

        backModeLayout.visibility = View.GONE
        messageTextView.visibility = View.VISIBLE

        val slide = SlideAnimation(this, 0, 44.toPx())
        slide.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // Restores the normal layouts once the bar has slid out.
            override fun onAnimationEnd(animation: Animation?) {
                backModeLayout.visibility = View.VISIBLE
                messageTextView.visibility = View.GONE
                mode = Mode.Invisible
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })

        // A hidden bar slides in first so the message can be seen.
        if (this.mode === Mode.Invisible) {
            startAnimation(SlideAnimation(this, 44.toPx(), 0))
        }

        // The message stays up for 1500 ms before the slide-out starts.
        this.postDelayed({
            startAnimation(slide)
        }, 1500)
    }
}
