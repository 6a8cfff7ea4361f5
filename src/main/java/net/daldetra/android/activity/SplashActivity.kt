/*
 * Shows the splash screen with a spinning progress bar while deciding whether to run an install
 * task, an upgrade task or nothing. A task runs on a one-thread executor and reports back through
 * InitTaskListener from that worker thread. Both callbacks switch to the UI thread and end in
 * complete(), which checks Google Play services. Only when the check passes does it call
 * launchNext, which routes to onboarding or the main activity and schedules a delayed synonym
 * load. Deep links from the launch intent and from later intents are saved as they arrive.
 */
package net.daldetra.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import timber.log.Timber
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.trailrunproject.android.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.daldetra.android.DeepLink
import net.daldetra.android.activity.base.BaseActivity
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.search.SynonymManager

/**
 * App splash screen. When the app is first installed or upgraded, it runs an init task in the background
 * and shows a progress bar.
 */
class SplashActivity : BaseActivity(), InitTaskListener {
    /**
     * One worker thread, so the submitted init task runs off the main thread; onCreate shuts it
     * down right after submitting.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        /* set progress bar indeterminate */
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        // SRC_IN replaces the spinner's colours with gray4 while keeping its shape.
        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.gray4), PorterDuff.Mode.SRC_IN)

        // Only one branch runs. When a task is submitted, the next screen is reached later through
        // onComplete or onError; otherwise the install is recorded and complete() runs at once on
        // the main thread.
        if (AppSession.isFreshInstall(this)) {
            Timber.d("Installing app")
            /* process main installation */
            executor.submit(InstallTask(this, this))
        } else if (AppSession.needsUpgrade(this, 166)) {
            Timber.d("Upgrading app")
            /* process upgrade needed */
            executor.submit(UpgradeTask(this, this))
        } else {
            Timber.d("No install or upgrade needed")
            InitTask.commitInstall()
            /* check if our google play services are ok, the next activity is launched from here */
            complete()
        }

        // The submitted task still runs; the thread ends once it is done.
        executor.shutdown()

        // Read/Save deep link
        saveDeepLink(intent)
    }

    /**
     * For an intent delivered to this running activity, the deep link is saved and routing goes
     * straight to launchNext, with no Play services check.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            saveDeepLink(it)
        }
        launchNext(intent)
    }

    /**
     * Nothing is saved when DeepLink.fromIntent returns null.
     */
    private fun saveDeepLink(intent: Intent) {
        DeepLink.fromIntent(intent)?.let {
            DeepLink.save(it)
        }
    }

    @Suppress("ConstantConditionIf")
    fun launchNext(intent: Intent?) {
        // The onboarding intent carries the new intent's data, falling back to the launch intent's
        // data, and the splash activity is then finished.
        if (AppSettings.shouldShowOnboarding()) {
            val launchNextIntent = Intent(this, OnboardingActivity::class.java)
            launchNextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchNextIntent.data = intent?.data ?: this.intent.data
            startActivity(launchNextIntent)
            finish()
        } else {
            /* Explicitly start main activity */
            var startIntent: Intent? = null

            /** Tell main activity to show dialog for new Terms of Service **/
            if (AppSettings.loggedInUser != null && AppSettings.termsAgreedInVersion.isNullOrEmpty()) {
                // Runs when a user is logged in but termsAgreedInVersion is null or empty. The
                // main activity gets the terms extra and the stored login is cleared; in every
                // other case, launchMainActivity receives a null intent.
                startIntent = Intent(this, MainActivity::class.java)
                startIntent.putExtra("ALERT_TERMS_AGREE_EXTRA", true)
                AppSettings.loggedInUser = null
            }

            MainActivity.launchMainActivity(this, startIntent)
        }

        /** Load Synonyms **/
        AppSession.Session.apiClient?.let { apiClient ->
            GlobalScope.launch(Dispatchers.Default) {
                // Waits 20 seconds before expanding synonyms. The coroutine runs in GlobalScope,
                // so it is not tied to this activity's lifecycle, and it is skipped when there is
                // no apiClient.
                delay(20000)
                SynonymManager(this@SplashActivity, apiClient).expandSynonyms(listOf("mt"))
            }
        }
    }

    fun complete() {
        // AllGood routes onward. NotSupported builds a dialog whose button finishes the activity.
        // After DialogShown, the Play services dialog's own listeners end the activity.
        when (isGooglePlayServicesAvailable(this)) {
            GPSAvailableResult.AllGood -> {
                launchNext(null)
            }
            GPSAvailableResult.NotSupported -> {
                MaterialDialog.Builder(this)
                        .title("Device Not Supported")
                        .content("Google play services is required to run this app. Please contact your device manufacturer to request support")
                        .titleColorRes(R.color.gray2)
                        .contentColorRes(R.color.gray2)
                        .positiveColorRes(R.color.gray2)
                        .positiveText(R.string.dialog_error_dismiss)
                        .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> finish() })
                        .build()
            }
            GPSAvailableResult.DialogShown, null -> {
                //do nothing
            }
        }
    }

    /**
     * Returns AllGood when the status is SUCCESS. A user-resolvable error shows Google's error
     * dialog and returns DialogShown; any other error returns NotSupported.
     */
    fun isGooglePlayServicesAvailable(activity: Activity): GPSAvailableResult {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            return if (googleApiAvailability.isUserResolvableError(status)) {
                val gpsErrorDialog = googleApiAvailability.getErrorDialog(activity, status, SplashActivity.GPS_REQUEST_CODE)
                // if user cancels or dismiss the dialog, then we want to finish
                gpsErrorDialog.setOnCancelListener { finish() }
                // Cancelling or dismissing the dialog both finish the splash activity.
                gpsErrorDialog.setOnDismissListener { finish() }
                gpsErrorDialog.show()
                return GPSAvailableResult.DialogShown
            } else {
                GPSAvailableResult.NotSupported
            }
        }
        return GPSAvailableResult.AllGood
    }


    /**
     * The error is only logged, and the flow carries on through complete(), so a failed task still
     * leads to the next screen.
     */
    fun showError(error: Throwable) {
        Timber.e(error, "Error ")
        complete()
    }

    /**
     * Called on the executor thread, so the UI work is posted to the main thread.
     */
    override fun onComplete() {
        // after successful setup, show dialog to reinforce google play services
        runOnUiThread { complete() }
    }

    override fun onError(error: Throwable) {
        runOnUiThread { showError(error) }
    }

    /**
     * The empty body makes the back button do nothing on this screen.
     */
    override fun onBackPressed() {
        // overriden
    }

    enum class GPSAvailableResult {
        AllGood, DialogShown, NotSupported,
    }

    companion object {
        /**
         * Request code passed to getErrorDialog, exposed read-only through GPS_REQUEST_CODE.
         */
        private var gpsRequestCode = 2424
        val GPS_REQUEST_CODE: Int
            get() = gpsRequestCode
    }
}
