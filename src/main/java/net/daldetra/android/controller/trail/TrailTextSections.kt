/*
 * Turns a Trail's optional text fields into titled sections for display. The section titles depend
 * on the app's default sport, which also decides where trail run notes go and whether flora, fauna
 * and history appear.
 */
package net.daldetra.android.controller.trail

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.Sport
import net.daldetra.aputils.models.TextSection

/**
 * Builds sections in fixed display order, adding one only when its field is non-null. Reads
 * AppSession.Session.app with !!, so it throws when no app is set.
 */
val Trail.textSections: List<TextSection>
    get() {
        val textSections = mutableListOf<TextSection>()

        if (overview != null)
            textSections.add(TextSection("Overview", overview!!))

        if (familyNotes != null)
            textSections.add(TextSection("Family Notes", familyNotes!!))

        if (needToKnow != null)
            textSections.add(TextSection("Need To Know", needToKnow!!))

        // Under Run the notes come before the description; under Hike they are added after it,
        // further down.
        if (trailRunNotes != null && AppSession.Session.app!!.defaultSport == Sport.Run)
            textSections.add(TextSection("Trail Run Notes", trailRunNotes!!))

        if (description != null) {
            // Featured trails use the sport's featuredDisplayName in this title, and other trails
            // use its displayName.
            val variableSportName = if (featured) "${AppSession.Session.app!!.defaultSport.featuredDisplayName} Description & Highlights"
            else "${AppSession.Session.app!!.defaultSport.displayName} Description & Highlights"
            textSections.add(TextSection(variableSportName, description!!))
        }

        // The remaining sections only apply to hiking and running
        if (AppSession.Session.app!!.defaultSport != Sport.Hike && AppSession.Session.app!!.defaultSport != Sport.Run)
            // For example, a trail with every field set, under a sport other than Hike or Run,
            // yields only Overview, Family Notes, Need To Know and the description section.
            return textSections

        if (trailRunNotes != null && AppSession.Session.app!!.defaultSport == Sport.Hike)
            textSections.add(TextSection("Trail Run Notes", trailRunNotes!!))

        if (floraFauna != null)
            textSections.add(TextSection("Flora & Fauna", floraFauna!!))

        if (history != null)
            textSections.add(TextSection("History", history!!))

        return textSections
    }
