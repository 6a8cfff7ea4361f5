/*
 * Flags that put a space before the unit label or upper-case it.
 */
package net.daldetra.aputils

enum class MeasurementFormattingOptions { LabelSpace, UpperLabel }
