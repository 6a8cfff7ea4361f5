/*
 * Runs an email-and-password sign-in screen within onboarding. onCreateView binds the views and
 * click handlers. onAttach restyles the screen for Android TV and keeps the login button enabled
 * only while both fields hold text; onDetach disposes that subscription. The login button and the
 * keyboard's done action both call doLogin, which reads the fields and queues login on one
 * background thread; login calls the API client and switches back to the UI thread to show
 * progress, post a logged-in event or show an error. onDestroy shuts that thread down.
 */
package net.daldetra.android.controller.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxbinding2.widget.RxTextView
import com.trailrunproject.android.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.Executors
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.profile.LoginFormInput
import net.daldetra.android.safeDispose
import net.daldetra.apcore.AppSession
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.api.ApiError
import org.greenrobot.eventbus.EventBus

class OnboardingSignInController(savedInstanceState: Bundle? = null) : BaseOnboardingController(savedInstanceState) {
    override val screen: Screen?
        get() = APScreen.LoginEmail

    private lateinit var onboardingControllerLayout: LinearLayout
    private lateinit var headTextView: TextView
    private lateinit var emailText: EditText
    private lateinit var passwordText: EditText
    private lateinit var loginButton: Button
    private lateinit var passwordHelpButton: Button
    lateinit var backButton: Button
    lateinit var progressLayout: FrameLayout
    lateinit var disposable: Disposable

    /**
     * A single worker thread runs logins one at a time in submission order, so a second tap waits
     * behind the first rather than running alongside it.
     */
    val executor = Executors.newSingleThreadExecutor()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_onboarding_signin, container, false)
        onboardingControllerLayout = view.findViewById(R.id.onboardingControllerLayout)
        headTextView = view.findViewById(R.id.headTextView)

        emailText = view.findViewById(R.id.emailText)
        passwordText = view.findViewById(R.id.passwordText)

        loginButton = view.findViewById(R.id.loginButton)
        passwordHelpButton = view.findViewById(R.id.passwordHelpButton)
        backButton = view.findViewById(R.id.backButton)

        progressLayout = view.findViewById(R.id.progressLayout)

        passwordText.setOnEditorActionListener(DoneOnEditorActionListener())
        backButton.setOnClickListener {
            router.handleBack()
        }
        loginButton.setOnClickListener { doLogin() }
        passwordHelpButton.setOnClickListener {
            // Builds the reset-password link from the site address string resource and opens it
            // with whatever app handles a web view intent.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("${activity?.getString(R.string.website_url)}/auth/login?showResetPassword=true"))
            startActivity(intent)
        }


        progressLayout.visibility = View.GONE

        // RETAIN_DETACH keeps this view when the controller detaches, so the typed email and
        // password are still there when the screen returns.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH


        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        if (isAndroidTv) {
            onboardingControllerLayout.gravity = Gravity.CENTER_HORIZONTAL

            resources?.let { resources ->
                headTextView.setTextColor(resources.getColor(R.color.ap_black_boxes_and_text))
                passwordHelpButton.setTextColor(resources.getColor(R.color.ap_link_blue))
                backButton.setTextColor(resources.getColor(R.color.ap_link_blue))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    backButton.compoundDrawableTintList = resources.getColorStateList(R.color.text_link_blue, null)
                }
            }
        }

        val loginFormInputObs = Observable.combineLatest(
            RxTextView.textChanges(emailText),
            RxTextView.textChanges(passwordText),
            BiFunction { t1, t2 -> LoginFormInput(t1.toString(), t2.toString()) }
        )

        // Login is only possible once both fields have text
        disposable = loginFormInputObs
            .subscribe { loginFormInputValue ->
                loginButton.isEnabled = (loginFormInputValue.email.isNotEmpty() && loginFormInputValue.password.isNotEmpty())
            }
    }

    override fun onDetach(view: View) {
        // Pairs with the subscribe in onAttach, so each attach holds a single live subscription to
        // the text fields.
        disposable.safeDispose()
        super.onDetach(view)
    }

    override fun onDestroy() {
        // A login already submitted still finishes; the thread ends after it.
        executor.shutdown()
        super.onDestroy()
    }

    fun doLogin() {
        val email = emailText.text.toString()
        val password = passwordText.text.toString()

        val loginFormInput = LoginFormInput(email, password)

        // The fields are read on the calling UI thread before the hand-off, because login blocks
        // on the network call and runs on the executor.
        executor.submit { login(loginFormInput) }
    }

    fun login(input: LoginFormInput) {
        activity?.let { it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
            ?.hideSoftInputFromWindow(passwordText.windowToken, 0)

        // The progress view must change on the UI thread, since this method runs on the executor.
        activity?.runOnUiThread { showProgress(true) }

        try {
            // A null result, from either a missing client or the call itself, becomes an exception
            // below, so it takes the same error path as a failed request.
            val user = AppSession.Session.apiClient?.login(input.email, input.password)
            if (user != null) {
                onLoggedIn(user)
                activity?.runOnUiThread { EventBus.getDefault().post(Events.LoggedInEvent()) }
            } else {
                throw Exception("login returned null user")
            }
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Error logging in")
            activity?.runOnUiThread {
                showProgress(false)
                // Only invalid-credential API errors show the server's message. Every other
                // failure, including the null-user case, shows a fixed retry message.
                if (e is ApiError && e.isInvalidCredentials) {
                    showError(e.message!!)
                } else {
                    showError("Error logging in. Please try again")
                }
            }
        }
    }

    override fun showProgress(show: Boolean) {
        // Skips view changes once the controller is detached, because a login can finish after the
        // user has left the screen.
        if (!isAttached) return

        if (show) {
            progressLayout.visibility = View.VISIBLE
        } else {
            progressLayout.visibility = View.GONE
        }
    }

    inner class DoneOnEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // IME_NULL is the action ID sent for the Enter key, so a hardware key triggers the
            // same handling as the soft keyboard's done action.
            if (listOf(EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL).contains(actionId)) {
                (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)

                // Submits only when the password field has non-blank text. The email field is not
                // checked here.
                if (v.text.isNotBlank()) {
                    doLogin()
                }
                // Returns true for these actions even when nothing is submitted, so the editor's
                // default action handling does not run.
                return true
            }
            return false
        }
    }
}
