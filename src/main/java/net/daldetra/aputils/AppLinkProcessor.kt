package net.daldetra.aputils

interface AppLinkProcessor {
    fun processLink(link: String)
}
