/*
 * Builds a toolbar entirely in code: a black content bar with left and right button rows, a logo
 * drawn over the bar's top centre, and a hidden gray "No Internet Connection" banner placed just
 * below the bar. Assigning backRouter registers a change listener, so each completed controller
 * change either shows a labelled back button or removes it. A back click pops the router and then
 * hands its activity to AppRouterUtil.goBack. While the view is attached to a window, a
 * connectivity subscription toggles the banner, and detaching disposes that subscription. The
 * close button is placed during construction, while the back button is only added on demand.
 */
package net.daldetra.android.widget

import android.animation.LayoutTransition
import android.content.Context
import android.net.NetworkInfo
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import timber.log.Timber
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.trailrunproject.android.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import net.daldetra.android.AppRouterUtil
import net.daldetra.android.safeDispose
import net.daldetra.android.safePopCurrentController

open class ApToolbar @kotlin.jvm.JvmOverloads
constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    // Holds the connectivity subscription created in onAttachedToWindow and disposed in
    // onDetachedFromWindow.
    var connectivityDisposable: Disposable? = null

    var backRouter: Router? = null
        set(value) {
            // The listener moves from the old router to the new one, so a router that was replaced
            // no longer adds or removes this toolbar's back button; assigning null just detaches
            // it.
            field?.removeChangeListener(backRouterListener)
            field = value
            field?.addChangeListener(backRouterListener)
        }

    val gpsButton: GPSTrackingButton
    val contentView: RelativeLayout
    var connectivityView: FrameLayout
    val logoImageView: ImageView
    val leftButtonLayout: LinearLayout
    val rightButtonLayout: LinearLayout
    val searchButton:Button
    val backButton: Button
    val closeButton: ImageButton

    /**
     * Listens to controller changes on the back router in order to
     * show or remove the back button
     */
    private val backRouterListener = object : ControllerChangeHandler.ControllerChangeListener {

        // Runs after every change on backRouter. A non-null target shows the back button with a
        // label taken from the target when it is a BackLabelController with a non-null
        // backButtonLabel; otherwise the label falls back to R.string.back_button_label.
        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            if(to != null) {
                val backLabelController = to as? BackLabelController
                val backLabel:String = backLabelController?.backButtonLabel ?: context.getString(R.string.back_button_label)

                addBackButton(backLabel, View.OnClickListener {
                    // Popping runs before the router's activity is handed to
                    // AppRouterUtil.goBack. Both steps are skipped when backRouter is null.
                    this@ApToolbar.backRouter?.safePopCurrentController()
                    this@ApToolbar.backRouter?.activity?.let { AppRouterUtil.goBack(it) }
                })
            } else {
                // A null target means no controller is shown after the change, so there is nothing
                // to go back to.
                removeBackButton()
            }

        }
        // Nothing happens when a change starts; the back button only updates once the change has
        // completed.
        override fun onChangeStarted(controller: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {

        }
    }


    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.clear))


        // The banner starts GONE and only becomes visible through showConnectivityView, which the
        // connectivity subscription calls.
        connectivityView = FrameLayout(context).apply {
            visibility = View.GONE
            setBackgroundColor(ContextCompat.getColor(context,R.color.gray3))

            addView(TextView(context).apply {
                setText("No Internet Connection")
                setTextColor(ContextCompat.getColor(context,R.color.white))

            },FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                topMargin = resources.getDimension(R.dimen.unit).toInt()
                bottomMargin = resources.getDimension(R.dimen.unit).toInt()
            })
        }

        // The top margin equals the content bar's height, so the banner sits directly under the
        // bar instead of covering it.
        addView(connectivityView,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = resources.getDimension(R.dimen.toolbar_inner_height).toInt()

        })






        contentView = RelativeLayout(context).apply {
            this.layoutTransition = LayoutTransition()
            setBackgroundColor(ContextCompat.getColor(context, R.color.black))
        }

        addView(contentView , FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.toolbar_inner_height).toInt()))

        // Only the left row animates its child changes, so adding or removing the back button is
        // animated, while the right row changes instantly.
        leftButtonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutTransition = LayoutTransition()
        }
        rightButtonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }


        contentView.addView(leftButtonLayout,RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        })
        contentView.addView(rightButtonLayout,RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        })


        logoImageView = ImageView(context).apply {
            setImageResource(R.drawable.toolbar_logo)
        }


        // The logo is added to the frame after contentView, so it is drawn above the bar and
        // centred on the whole toolbar, independent of both button rows.
        addView(logoImageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        })

        gpsButton = GPSTrackingButton(context).apply {
        }
        leftButtonLayout.addView(gpsButton,LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_VERTICAL
            leftMargin = resources.getDimension(R.dimen.unit).toInt()
        })

        val drawablePadding = resources.getDimension(R.dimen.unit).toInt()
        val buttonVerticalMargin = resources.getDimension(R.dimen.unit).toInt()

        searchButton = Button(context).apply {
            text = context.getString(R.string.search_button_label)
            setTextColor(ContextCompat.getColor(context,R.color.ap_light_gray_text))
            isAllCaps = false

            // The trailing arrow and its right padding are applied only on Lollipop and later;
            // older versions get plain text on the search background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val searchDrawable = AppCompatResources.getDrawable(context,R.drawable.keyboard_arrow_right)
                if (searchDrawable != null) {
                    searchDrawable.setBounds(0, 0, searchDrawable.intrinsicWidth, searchDrawable.intrinsicHeight)
                    setCompoundDrawables(null, null, searchDrawable, null)
                    setPadding(0,0,drawablePadding,0)
                }
            }
            this.setBackgroundResource(R.drawable.ap_button_toolbar_search)
            contentDescription = context.getString(R.string.search_button_desc)

        }


        rightButtonLayout.addView(searchButton,LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            rightMargin = buttonVerticalMargin
        })

        closeButton = ApImageButton(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.x_24)
            this.setBackgroundResource(R.drawable.ap_button_toolbar)
            contentDescription = context.getString(R.string.close_button_desc)
        }


        // The back button is created here but not added; attachBackButtonListener inserts it into
        // the left row the first time it is needed.
        backButton = Button(ContextThemeWrapper(context, R.style.APBackButton), null, 0).apply {
            text = context.getString(R.string.back_button_label)
            val drawable = AppCompatResources.getDrawable(context,R.drawable.keyboard_arrow_left)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            }
            // If the arrow drawable cannot be loaded, null is passed and the button simply has no
            // left icon.
            setCompoundDrawables(drawable, null, null, null)
            contentDescription = context.getString(R.string.back_button_desc)
        }

        // Since gpsButton is already in the left row, the order becomes gps, close, and then any
        // back button appended after them.
        addCloseButton()





    }




    /**
     * Add the close button to the toolbar
     */
    fun addCloseButton() {
        // The close button gets a fixed size from the menu_button dimensions rather than
        // wrap_content.
        val params = LinearLayout.LayoutParams(resources.getDimension(R.dimen.menu_button_width).toInt(), resources.getDimension(R.dimen.menu_button_height).toInt())
        leftButtonLayout.addView(closeButton, params)
    }


    /**
     * Show the back button with the given label and click listener
     */
    fun addBackButton(label: String, onClickListener : OnClickListener) {
        // The label is updated even when the button is already showing, so each controller change
        // can relabel it.
        backButton.text = label
        attachBackButtonListener(onClickListener)
    }

    /**
     * attach the back button listener and add the back button if it is not shown yet
     */
    private fun attachBackButtonListener(listener: OnClickListener) {
        backButton.setOnClickListener(listener)
        // The index check stops the same view from being added a second time; later calls only
        // swap the listener.
        if (leftButtonLayout.indexOfChild(backButton) == -1) {
            // Caps the text so it ends before the centred logo, using the widths measured at the
            // moment of the first add; for example, a 1080 px toolbar with a 200 px logo gives 540
            // - 100 - 8 = 432 px.
            backButton.maxWidth = (width / 2) - (logoImageView.width / 2) - 8
            leftButtonLayout.addView(backButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Remove the current back button
     */
    fun removeBackButton() {
        // Returns the back button to its detached state, so the next addBackButton inserts it
        // again and recomputes maxWidth.
        leftButtonLayout.removeView(backButton)
    }


    /**
     * Clear the back router's backstack
     */
    fun clearBackstack() {
        backRouter?.let {
            // Calls popCurrentController() for as long as hasRootController() reports true. Does nothing when backRouter is null.
            while (it.hasRootController()) {
                it.popCurrentController()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Connectivity is observed on the io scheduler and delivered on the main thread, because
        // the banner's visibility must change on the UI thread. The two-second debounce passes on
        // only the latest state after two quiet seconds, so a disconnect followed by a reconnect
        // one second later never shows the banner.
        connectivityDisposable = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .debounce(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { connectivity ->
                    try {
                        // Every state other than CONNECTED, including CONNECTING, shows the
                        // banner.
                        if (connectivity.state() == NetworkInfo.State.CONNECTED) {
                            hideConnectivityView()
                        } else {
                            showConnectivityView()
                        }
                    } catch (e: Exception) {
                        // Errors thrown while handling a state are logged here rather than passed
                        // on to the subscriber.
                        Timber.e(e, "Error in connectivity subscribe")
                    }
                }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ends the connectivity subscription so the detached view no longer receives updates.
        connectivityDisposable?.safeDispose()
    }

    // Public, so callers can also show the banner directly; the next debounced connectivity event
    // may hide it again.
    fun showConnectivityView() {
        connectivityView.visibility = View.VISIBLE
    }

    // Sets GONE rather than INVISIBLE, so the hidden banner takes up no layout space below the
    // bar.
    fun hideConnectivityView() {
        connectivityView.visibility = View.GONE
    }
}
