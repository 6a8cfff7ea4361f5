/*
 * Holds one photo's image address and its integer id as a value.
 */
package net.daldetra.apcore.ui.view

data class SlideShowPhoto(val url: String, val id: Int)
