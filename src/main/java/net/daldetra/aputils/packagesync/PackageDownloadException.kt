/*
 * Signals a failed package download, carrying only a message.
 */
package net.daldetra.aputils.packagesync

class PackageDownloadException(message: String) : Exception(message)
