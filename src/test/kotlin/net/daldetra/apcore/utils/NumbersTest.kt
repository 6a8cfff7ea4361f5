/*
 * Checks that Numbers.lengthFormatter turns a length in meters into miles or kilometers depending
 * on AppSettings.measurementSystem, after an AppSession has been started on the Robolectric
 * application.
 */
package net.daldetra.apcore.utils

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.App
import net.daldetra.aputils.MeasurementSystem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NumbersTest {
    @Test
    fun lengthsInMetersShowAsMilesOrKilometers() {
        AppSession.Session.start(RuntimeEnvironment.getApplication(), App.TrailRunProject)
        AppSettings.measurementSystem = MeasurementSystem.Imperial
        // 5714 m is about 3.55 mi, so one fraction digit gives 3.6, and the unit follows the
        // number with no space.
        assertEquals("3.6mi", Numbers.lengthFormatter.format(5714.0, maxFractionDigits = 1))
        AppSettings.measurementSystem = MeasurementSystem.Metric
        // The same 5714 m is 5.714 km, which rounds to 5.7.
        assertEquals("5.7km", Numbers.lengthFormatter.format(5714.0, maxFractionDigits = 1))
    }
}
