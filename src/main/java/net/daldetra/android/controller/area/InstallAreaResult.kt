/*
 * Holds an area package and a package list, each nullable.
 */
package net.daldetra.android.controller.area

import net.daldetra.apcore.models.Package

class InstallAreaResult(val areaPackage: Package?, val packages: List<Package>?)
