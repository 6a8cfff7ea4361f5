/*
 * Builds a vertical form with one radio group per enum setting, both made by addChoices. A click
 * writes the choice straight into AppSettings, with no separate save step. Only a unit change also
 * posts a MapSettingsChangedEvent.
 */
package net.daldetra.android.controller.misc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.MeasurementSystem
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.map.MapBaseLayer
import net.daldetra.aputils.map.MapSettingsChangedEvent
import org.greenrobot.eventbus.EventBus

/**
 * The unit system and the map's base layer, saved as they are picked.
 */
class SettingsController : BaseController() {

    override val screen: Screen
        get() = APScreen.Settings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val layout = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 40, 40, 40) }
        addChoices(layout, R.string.settings_units, MeasurementSystem.values(), AppSettings.measurementSystem) {
            AppSettings.measurementSystem = it
            // The event is posted after the new value is stored, so subscribers that read
            // AppSettings already see the new unit.
            EventBus.getDefault().post(MapSettingsChangedEvent())
        }
        addChoices(layout, R.string.settings_map_layer, MapBaseLayer.values(), AppSettings.mapBaseLayer) {
            AppSettings.mapBaseLayer = it
        }
        return layout
    }

    /**
     * Adds a title label and then a group with one button per enum constant, labelled by its name
     * and pre-checked when equal to selected. onPick runs on every click, even on a button that is
     * already checked.
     */
    private fun <T : Enum<T>> addChoices(layout: LinearLayout, titleId: Int, values: Array<T>, selected: T, onPick: (T) -> Unit) {
        layout.addView(TextView(layout.context).apply { setText(titleId) })
        val group = RadioGroup(layout.context)
        for (value in values) {
            group.addView(RadioButton(layout.context).apply {
                // RadioGroup keeps its single selection by view id, so every button needs its own
                // id.
                id = View.generateViewId()
                text = value.name
                isChecked = value == selected
                setOnClickListener { onPick(value) }
            })
        }
        layout.addView(group)
    }
}
