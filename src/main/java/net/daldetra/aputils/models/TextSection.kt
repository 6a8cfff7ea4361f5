/*
 * A titled text block, and a model holding sections as raw bytes.
 */
package net.daldetra.aputils.models

data class TextSection(val title: String, val text: String)

interface TextSectionModel {
    var textSectionData: ByteArray?
}
