/*
 * Selects imperial or metric units for measurement conversion and labels.
 */
package net.daldetra.aputils

enum class MeasurementSystem { Imperial, Metric }
