/*
 * Presents the onboarding start screen with Facebook, email signup, sign-in and skip options, and
 * carries a Facebook login through to the app's own API. The Facebook button runs facebookLogin,
 * which shows the progress overlay and starts the SDK login. The callback registered in onAttach
 * receives the result and passes the access token to getFacebookInfo. That Graph request builds an
 * FbUserInfo and submits login to a single-thread executor, which calls the API off the main
 * thread and posts success or an error back to the UI thread. The callback manager is created in
 * onAttach and handed to the host activity, so SDK results can only reach this controller after it
 * has attached.
 */
package net.daldetra.android.controller.onboarding

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import timber.log.Timber
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.trailrunproject.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.daldetra.android.APScreen
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.OnboardingActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.profile.FbUserInfo
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.api.ApiError
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.Executors

class OnboardingMainController(savedInstanceState: Bundle? = null): BaseOnboardingController(savedInstanceState) {

    private lateinit var onboardingControllerLayout: LinearLayout
    private lateinit var headTextView: TextView
    private lateinit var bodyTextView: TextView
    lateinit var facebookButton: Button
    lateinit var signupButton: Button
    lateinit var signInButton: Button
    lateinit var skipButton: Button
    lateinit var progressLayout: FrameLayout
    /**
     * A single worker thread runs the submitted logins one at a time, in order, off the main
     * thread; onDestroy shuts it down.
     */
    val executor = Executors.newSingleThreadExecutor()

    override val screen: Screen?
        get() = APScreen.SignIn

    override val reportScreenOnAttach: Boolean
        get() = false

    override fun onDestroy() {
        // A login already submitted still finishes; the thread ends after it.
        executor.shutdown()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {

        val view = inflater.inflate(R.layout.controller_onboarding_main, container, false)

        onboardingControllerLayout = view.findViewById(R.id.onboardingControllerLayout)
        headTextView = view.findViewById(R.id.headTextView)
        bodyTextView = view.findViewById(R.id.bodyTextView)
        facebookButton = view.findViewById(R.id.facebookButton)
        signupButton = view.findViewById(R.id.signupButton)
        signInButton = view.findViewById(R.id.signInButon)
        skipButton = view.findViewById(R.id.skipButton)
        progressLayout = view.findViewById(R.id.progressLayout)

        facebookButton.setOnClickListener {
            facebookLogin()
        }

        signupButton.setOnClickListener {
            try {
                // A null AppSession.Session.sport, or no app able to open the URL, throws inside this try and is
                // only logged.
                val url =  AppSession.Session.sport!!.siteUrl + "/auth/login?action=emailForm&type=mobileSignup"
                val emailIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(emailIntent)
            } catch (e: Exception) {
                Timber.e(e, "Error launching create account url")
            }
        }

        skipButton.setOnClickListener {
            skipOnboarding()
        }

        signInButton.setOnClickListener {
            try {
                // If the push throws IllegalStateException, it is only logged at debug level and
                // this screen stays in place.
                router.pushController(RouterTransaction.with(OnboardingSignInController()).pushChangeHandler(com.bluelinelabs.conductor.changehandler.FadeChangeHandler()).popChangeHandler(com.bluelinelabs.conductor.changehandler.FadeChangeHandler()))
            } catch (e: IllegalStateException) {
                Timber.d(e)
            }
        }

        // The overlay starts hidden each time the view is inflated, even if a login was in
        // progress when the view was last created.
        progressLayout.visibility = View.GONE

        // The inflated view is kept when the controller detaches, so the lateinit view fields
        // above keep pointing at live views across detach and reattach.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Each attach makes a fresh manager and registers the callback on it. If the host is
        // neither activity, no activity holds this manager, so it never receives a result.
        val fbCallbackManager = CallbackManager.Factory.create()
        if (isInOnboardingActivity()) {
            (activity as OnboardingActivity).callbackManager = fbCallbackManager
            skipButton.visibility = View.VISIBLE
        } else if (isInMainActivity()) {
            (activity as MainActivity).callbackManager = fbCallbackManager
            // Inside the main activity the text is centred and coloured dark. The resources check
            // covers the case where resources come back null and leaves the default colours in
            // place.
            onboardingControllerLayout.gravity = Gravity.CENTER_HORIZONTAL
            val resources = this.resources
            if (resources != null) {
                headTextView.setTextColor(resources.getColor(R.color.ap_black_boxes_and_text))
                bodyTextView.setTextColor(resources.getColor(R.color.ap_black_boxes_and_text))
            }
            skipButton.visibility = View.GONE
        }

        LoginManager.getInstance().registerCallback(fbCallbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(facebookLoginResult: LoginResult?) {
                // A success that carries no access token is handled the same way as a cancel.
                if (facebookLoginResult != null && facebookLoginResult.accessToken != null) {
                    getFacebookInfo(facebookLoginResult.accessToken)
                } else {
                    showProgress(false)
                    showError()
                }
            }

            override fun onCancel() {
                showProgress(false)
                showError()
            }

            override fun onError(error: FacebookException?) {
                showProgress(false)
                showError()
                Timber.e(error, "Error logging into facebook")
            }

        })

        // Shortly after attaching, hand off if a user is already logged in while shown in the main activity
        Handler().postDelayed(object: Runnable {
            override fun run() {
                // Both conditions are read when the runnable fires, not at attach time, so a user
                // stored during those 10 ms still counts.
                if (isInMainActivity() && AppSettings.loggedInUser != null) {
                    onAlreadyLoggedIn()
                }
            }
        }, 10)
    }

    fun facebookLogin() {
        launch {
            if (activity == null) {
                Timber.i("OnboardingMainC.facebookLogin activity null, delaying")
                // Give the controller a moment to get an activity before giving up
                withContext(Dispatchers.Default) {
                    delay(1000)
                }
            }
            // The check runs again after the optional one-second wait; if the activity is still
            // null the login is abandoned.
            if (activity != null) {
                showProgress(true)
                val requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                // Registers this controller for the SDK's login request code, so the activity
                // result for that code is routed here.
                registerForActivityResult(requestCode)
                LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
            } else {
                Timber.i("OnboardingMainC.facebookLogin activity null, aborting")
                // The progress overlay was never shown on this path, so there is nothing to hide.
                showError("System error, please try again")
            }
        }
    }

    override fun showProgress(show: Boolean) {
        // While detached the call does nothing and the overlay keeps its last visibility.
        if (!isAttached) return
        if (show) {
            progressLayout.visibility = View.VISIBLE
        } else {
            progressLayout.visibility = View.GONE
        }
    }

    fun getFacebookInfo(accessToken: AccessToken) {
        val req = GraphRequest.newMeRequest(accessToken, object: GraphRequest.GraphJSONObjectCallback {
            override fun onCompleted(data: JSONObject?, error: GraphResponse?) {
                if (data != null) {
                    // The keys id, first_name and last_name are read with getString, which throws
                    // JSONException when a key is absent.
                    val fbId = data.getString("id")
                    val firstName = data.getString("first_name")
                    val lastName = data.getString("last_name")
                    var location = ""
                    try {
                        // A missing location key throws JSONException, which is caught below and
                        // leaves location as "". The safe call covers a null object.
                        val locationJson = data.getJSONObject("location")
                        location = locationJson?.getString("name") ?: ""
                    } catch (e: JSONException) {
                        // location is optional
                    }
                    // Missing link and email both fall back to empty strings through optString.
                    val link = data.optString("link", "")
                    val email = data.optString("email")
                    val tokenString = accessToken.token
                    val userInfo = FbUserInfo(email, firstName, lastName, fbId, location, link, tokenString)
                    // Keeps the overlay up while the API call runs on the executor.
                    showProgress(true)
                    executor.submit { login(userInfo) }
                } else {
                    showProgress(false)
                    showError()
                    Timber.i("Facebook graph request error: " + (error?.error?.errorMessage))
                }
            }
        })
        val param = Bundle()
        // These are the keys read in the callback above. Location and link may be absent from the
        // response even when requested.
        val fields = "id,email,first_name,last_name,link,location"
        param.putString("fields", fields)
        req.parameters = param
        req.executeAsync()
    }

    fun login(info: FbUserInfo) {
        try {
            // This is a blocking call on the executor thread. A null apiClient throws
            // NullPointerException, which is caught below and reported with the generic message.
            val user = AppSession.Session.apiClient!!.loginWithFacebook(info.email, info.firstName, info.lastName, info.fbId, info.location, info.link, info.tokenString)
            // The user is stored before switching to the UI thread, so it stays saved even when no
            // activity is available to run the UI steps.
            AppSettings.loggedInUser = user
            // With a null activity, neither onLoggedIn nor the LoggedInEvent runs.
            activity?.runOnUiThread {
                onLoggedIn(user)
                EventBus.getDefault().post(Events.LoggedInEvent())
            }
        } catch (e: Exception) {
            Timber.e(e, "Error logging in")
            activity?.runOnUiThread {
                // An ApiError that has a user message shows its own text. Any other failure, such
                // as a network exception, shows the generic retry text.
                if (e is ApiError && e.hasUserMessage()) {
                    showError(e.message!!)
                } else {
                    showError("Error logging in. Please try again")
                }
            }
        }

    }
}
