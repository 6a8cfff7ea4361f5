/*
 * Implemented by TrailDetailController, which returns the item's stored title.
 */
package net.daldetra.android.widget

/**
 * A screen that names the back button shown above it; null keeps the default label.
 */
interface BackLabelController {
    val backButtonLabel: String?
}
