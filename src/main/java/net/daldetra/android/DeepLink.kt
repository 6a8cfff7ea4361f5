/*
 * Turns a link's path into a type and a numeric id, and parks one link in a process-wide slot
 * until a screen takes it. The type match ignores case, so /Trail/7001 gives Trail 7001, while
 * /trail/abc, /route/7 or a single segment give null. Segments after the second are ignored.
 */
package net.daldetra.android

import android.content.Intent

/**
 * A link into the app whose path names a trail, gem or area by id, e.g. /trail/7001 or
 * /gem/12/some-title. The main screen opens the saved link once.
 */
class DeepLink(val type: Type, val id: Int) {
    enum class Type { Trail, Gem, Area }

    companion object {
        /**
         * Holds only the latest saved link; a second save before take replaces the first.
         */
        private var saved: DeepLink? = null

        fun fromIntent(intent: Intent): DeepLink? {
            val segments = intent.data?.pathSegments ?: return null
            if (segments.size < 2) return null
            val type = Type.values().firstOrNull { it.name.equals(segments[0], ignoreCase = true) } ?: return null
            val id = segments[1].toIntOrNull() ?: return null
            return DeepLink(type, id)
        }

        fun save(link: DeepLink) {
            saved = link
        }

        /**
         * The saved link, which is then forgotten.
         */
        fun take(): DeepLink? = saved.also { saved = null }
    }
}
