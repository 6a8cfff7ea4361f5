/*
 * Groups plain event classes under Events, each holding only the ids, bounds, positions or
 * controller its receiver needs, with no behavior of its own.
 */
package net.daldetra.android.controller

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.ui.view.ProfilePoint

class Events {
    class GotoPackageEvent(val packageId: Int)
    /**
     * The tab, login and rating events carry no data, so only their type tells them apart.
     */
    class ShowExploreTabEvent
    class ShowAreasTabEvent
    class ShowRecordTabEvent

    class GotoBoundsEvent(val bounds: LatLngBounds)
    class GotoTrailEvent(val trailId: Int, val bounds: LatLngBounds)
    class GotoGemEvent(val gemId: Int, val position: LatLng)
    class GotoTrackEvent(val trackId: Int)
    class PushMainTabModalEvent(val controller: BaseController, val backButtonLabel: Int)

    class GoToLoginEvent
    class LoggedInEvent
    class GoToRateAppEvent

    /**
     * location is nullable, so receivers must handle a scrub that has no point.
     */
    class VerticalProfileScrubbed(val location: ProfilePoint?)
}
