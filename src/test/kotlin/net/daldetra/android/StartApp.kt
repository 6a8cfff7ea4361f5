/*
 * A Robolectric smoke run that starts from the launcher intent and follows at most six started
 * activities. Each activity is built, the main looper is drained, and the window is drawn to a
 * file. Onboarding is passed by clicking skip, and the main screen is captured again after each
 * tab event.
 */
package net.daldetra.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.trailrunproject.android.R
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.OnboardingActivity
import net.daldetra.android.controller.Events
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts the app the way Android does (the application class from the
 * manifest, then the launcher activity), follows each activity it starts, prints the screens it
 * reaches and saves a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // A null launcher intent ends the walk before any screen.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 0
        while (intent != null && step < 6) {
            // The class is loaded by name and must be an Activity subclass. Later intents are
            // filtered to ones that carry a component.
            val name = intent.component!!.className
            // setup runs create, start, post-create, resume and visible, so the window can be
            // drawn.
            val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup()
            settle()
            val activity = controller.get()
            println("screen ${++step}: ${activity.javaClass.simpleName}")
            save(activity, "$step-${activity.javaClass.simpleName}")
            if (activity is MainActivity) showTabs(activity)
            // Takes and removes the next recorded start intent, and an intent without a component
            // ends the walk.
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
            // a user who skips the onboarding steps reaches the main screen
            while (intent == null && activity is OnboardingActivity && activity.findViewById<View>(R.id.skipButton) != null) {
                // Skip is clicked until an activity starts or the button is gone from the layout.
                activity.findViewById<View>(R.id.skipButton).performClick()
                settle()
                save(activity, "$step-${activity.javaClass.simpleName}-skipped")
                intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }
            }
        }
    }

    private fun showTabs(activity: MainActivity) {
        // Events go through the default EventBus, so only subscribers registered there react, and
        // each event is followed by settle and a capture.
        listOf(Events.ShowAreasTabEvent(), Events.ShowRecordTabEvent(), Events.GoToLoginEvent(), Events.ShowExploreTabEvent()).forEach {
            EventBus.getDefault().post(it)
            settle()
            println("  tab: ${it.javaClass.simpleName}")
            save(activity, "tab-${it.javaClass.simpleName}")
        }
    }

    private fun settle() {
        // 50 rounds of idling plus a real 100 ms sleep give about five seconds for posted work and
        // background threads to finish.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        // coerceAtLeast(1) avoids createBitmap's IllegalArgumentException for a zero size when the
        // window was never laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative, so files land under the test run's working directory, and missing
        // parent folders are created.
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }
}
