/*
 * Base class for onboarding screens. It gives them a main-thread coroutine scope, an error helper
 * and the routing shared after a login. onLoggedIn stores the user and analytics properties, then
 * calls onAlreadyLoggedIn on the UI thread, which routes by host activity. In OnboardingActivity
 * it goes to the terms step if no agreed version is stored, otherwise to the location step. In
 * MainActivity it switches the parent AccountController's pager to page 1. completeOnboardingStep
 * marks onboarding done and launches MainActivity.
 */
package net.daldetra.android.controller.onboarding

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.trailrunproject.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.OnboardingActivity
import net.daldetra.android.controller.account.AccountController
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.aputils.analytics.LoggedInStatus
import net.daldetra.aputils.api.User
import net.daldetra.android.controller.base.showError as showErrorDialog

/**
 * An onboarding step. In OnboardingActivity a login leads, once the terms are agreed, to the location
 * step and the last step to MainActivity; in MainActivity (page 0 of the Account tab) a logged-in user is
 * shown the profile page.
 */
abstract class BaseOnboardingController(args: Bundle?) : BaseController(args ?: Bundle()), CoroutineScope {

    /**
     * With SupervisorJob, one failed child coroutine does not cancel the others, and all of them
     * run on the main dispatcher.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    val isAndroidTv: Boolean
        get() = (activity?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION

    fun isInOnboardingActivity() = activity is OnboardingActivity

    fun isInMainActivity() = activity is MainActivity

    open fun showProgress(show: Boolean) {}

    /**
     * Progress is hidden before the dialog appears, so a failed login never leaves a spinner
     * showing over the error.
     */
    fun showError(message: String = "Error logging in. Please try again") {
        showProgress(false)
        showErrorDialog(message)
    }

    /**
     * Saves the user unless saved already; may be called off the main thread.
     */
    fun onLoggedIn(user: User) {
        // Comparing ids means a repeat login as the same user does not rewrite the stored user.
        if (AppSettings.loggedInUser?.id != user.id) {
            AppSettings.loggedInUser = user
        }
        Analytics.setUserId(user.id.toString())
        Analytics.setUserPropertyLoggedInStatus(LoggedInStatus.LoggedIn)
        // UI work is moved to the main thread because this may be reached from a background
        // callback; without an activity, nothing runs.
        activity?.runOnUiThread {
            showProgress(false)
            onAlreadyLoggedIn()
        }
    }

    fun onAlreadyLoggedIn() {
        if (isInOnboardingActivity()) {
            if (AppSettings.termsAgreedInVersion.isNullOrEmpty()) {
                // The callback given to the terms controller calls skipOnboarding, so agreeing
                // continues to the location step.
                router.pushController(RouterTransaction.with(APTermsAgreeController(resources?.getString(R.string.app_name) ?: "", { skipOnboarding() })))
            } else {
                skipOnboarding()
            }
        } else if (isInMainActivity()) {
            (parentController as? AccountController)?.viewPager?.setCurrentItem(1, false)
        }
    }

    /**
     * Goes on to the location step.
     */
    fun skipOnboarding() {
        router.pushController(RouterTransaction.with(OnboardingLocationController())
                .pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler()))
    }

    fun completeOnboardingStep() {
        AppSettings.setOnboardingComplete()
        activity?.let { MainActivity.launchMainActivity(it) }
    }
}
