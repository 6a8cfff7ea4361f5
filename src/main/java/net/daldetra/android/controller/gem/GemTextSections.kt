/*
 * Builds the text sections shown for a gem. The description always comes first, then access and
 * family notes, each only when non-empty.
 */
package net.daldetra.android.controller.gem

import net.daldetra.apcore.models.Gem
import net.daldetra.aputils.models.TextSection

val Gem.textSections : List<TextSection>
    get() {
        return mutableListOf<TextSection>().apply {
            this.add(TextSection("Description", description))
            access.takeIf { !it.isNullOrEmpty() }?.let { this.add(TextSection("Access", it))}
            familyNotes.takeIf { !it.isNullOrEmpty() }?.let { this.add(TextSection("Family Notes", it))}
        }
    }
