/*
 * Runs the onboarding step that asks for fine location permission. Attaching after the first
 * launch sends the user straight to the main activity, and every attach clears the first-launch
 * flag. The location button requests permission through the hosting map activity. Once the request
 * is answered, the step is completed and the outcome is recorded as a user property. Skip opens
 * the main activity without asking.
 */
package net.daldetra.android.controller.onboarding

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.base.MapBaseActivity
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.analytics.Analytics
import net.daldetra.aputils.analytics.LocationAuthorization
import net.daldetra.aputils.analytics.Screen

class OnboardingLocationController(savedInstanceState: Bundle? = null)
    : BaseOnboardingController(savedInstanceState) {

    lateinit var skipButton: Button
    private lateinit var locationBlurb: TextView
    private lateinit var locationButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_onboarding_location, container, false)

        locationBlurb = view.findViewById(R.id.bodyTextView)
        // The session context is optional here, and if it is null the blurb gets no text.
        val appTitle = AppSession.Session.context?.getString(R.string.app_name)
        locationBlurb.text = AppSession.Session.context?.getString(R.string.onboarding_location_blurb,
                AppSession.Session.sport!!.displayName, appTitle)

        locationButton = view.findViewById(R.id.locationButton)
        locationButton.setOnClickListener {
            (activity as? MapBaseActivity)?.requestLocationPermissionIfRequired(Manifest.permission.ACCESS_FINE_LOCATION) {
                completeOnboardingStep()

                // The callback flag is true when permission was granted.
                val authorized = if(it) LocationAuthorization.Authorized else LocationAuthorization.NotAuthorized
                Analytics.setUserPropertyLocationAuthorized(authorized)
            }
        }

        skipButton = view.findViewById(R.id.skipButton)
        skipButton.setOnClickListener {
            activity?.let {
                MainActivity.launchMainActivity(it)
            }
        }

        return view
    }

    override val screen: Screen?
        get() = APScreen.OnboardingLocation

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The check runs before the flag is cleared, so the first attach stays on this screen and
        // later attaches redirect.
        if(!AppSettings.isAppFirstLaunch()) {
            activity?.let {
                MainActivity.launchMainActivity(it)
            }
        }
        AppSettings.setAppFirstLaunch(false)
    }
}
