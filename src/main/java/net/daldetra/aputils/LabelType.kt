/*
 * Chooses between long and short unit labels when formatting measurements.
 */
package net.daldetra.aputils

enum class LabelType { Long, Short }
