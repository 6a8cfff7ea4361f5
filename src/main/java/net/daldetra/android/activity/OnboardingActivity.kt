/*
 * Hosts the onboarding controllers in one Conductor router over the activity_main layout, with
 * OnboardingMainController as the root. It forwards activity results to the router and to a
 * Facebook CallbackManager that a screen may set for a single login. Back presses go to the router
 * first.
 */
package net.daldetra.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.facebook.CallbackManager
import com.trailrunproject.android.R
import net.daldetra.android.activity.base.MapBaseActivity
import net.daldetra.android.controller.onboarding.OnboardingMainController

/**
 * Hosts the onboarding screens (login, location, terms) until MainActivity is launched.
 */
class OnboardingActivity : MapBaseActivity() {
    lateinit var router: Router
    var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Passing savedInstanceState lets the router restore its backstack after the activity is
        // recreated.
        router = Conductor.attachRouter(this, findViewById<ViewGroup>(R.id.controller_container), savedInstanceState)
        // The root is set only on a fresh start. After recreation the restored backstack already
        // has one, and setting it again would replace the screen the user was on.
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(OnboardingMainController()))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        router.onActivityResult(requestCode, resultCode, data)
        // The callback manager gets one result and is then cleared, so a later result is not fed
        // to a finished login.
        callbackManager?.let {
            it.onActivityResult(requestCode, resultCode, data)
            callbackManager = null
        }
    }

    override fun onBackPressed() {
        // The activity's default back, which finishes it, runs only when the router has nothing
        // left to pop.
        if (!router.handleBack())
            super.onBackPressed()
    }
}
