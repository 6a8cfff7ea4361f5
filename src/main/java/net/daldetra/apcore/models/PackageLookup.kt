/*
 * Each call builds a fresh in-memory Package: id 0 for the default, and id -1, installable, for
 * National Parks. current picks between them by the session's app.
 */
package net.daldetra.apcore.models

import net.daldetra.apcore.AppSession
import net.daldetra.aputils.App

object PackageLookup {
    fun getDefaultPackage() = Package().apply {
        setId(0)
        setTitle("Default")
    }

    fun getNationalParksPackage() = Package().apply {
        setId(-1)
        setTitle("National Parks")
        setInstallable(true)
    }

    fun current(): Package = if (AppSession.Session.app == App.NationalParks) getNationalParksPackage() else getDefaultPackage()
}
