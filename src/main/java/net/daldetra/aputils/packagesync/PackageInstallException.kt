/*
 * Signals a failed package install, carrying only a message.
 */
package net.daldetra.aputils.packagesync

class PackageInstallException(message: String) : Exception(message)
