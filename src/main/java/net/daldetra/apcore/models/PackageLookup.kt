package net.daldetra.apcore.models

import net.daldetra.apcore.App2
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

    fun current(): Package = if (App2.Session.app == App.NationalParks) getNationalParksPackage() else getDefaultPackage()
}
