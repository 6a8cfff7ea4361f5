/*
 * Package records store their state and status as raw strings behind getters and setters.
 * PackageStatusUtils and the function-typed values below work through the record's state and
 * status properties, so callers deal in enums. extractStatus and copyStatus move both raw strings
 * together as a pair.
 */
package net.daldetra.aputils.models

import java.util.Date

typealias PackageRecord = PackageRepresentable

interface PackageRepresentable {
    fun getInstallable(): Boolean
    fun getInstallDate(): Date?
    fun getIntl(): Boolean
    fun getRawState(): String
    fun setRawState(value: String)
    fun getRawStatus(): String?
    fun setRawStatus(value: String?)
}

object PackageStatusUtils {
    fun getState(record: PackageRepresentable) = record.state
    fun setState(record: PackageRepresentable, state: PackageState) { record.state = state }
    fun getStatus(record: PackageRepresentable) = record.status
    /**
     * A package counts as installed when an install date is set, whatever its state or status.
     */
    fun isInstalled(record: PackageRepresentable) = record.getInstallDate() != null
    fun isUpdateInProgress(record: PackageRepresentable) = record.status == PackageStatus.Updating
    fun extractStatus(record: PackageRepresentable) = Pair(record.getRawState(), record.getRawStatus())
    fun copyStatus(record: PackageRepresentable, status: Pair<String, String?>) {
        record.setRawState(status.first)
        record.setRawStatus(status.second)
    }
}

/**
 * Extension-function values let the accessors be passed as arguments, and they are called like
 * members, e.g. record.getState().
 */
val getState: PackageRepresentable.() -> PackageState = { state }
val setState: PackageRepresentable.(PackageState) -> Unit = { state = it }
val getStatus: PackageRepresentable.() -> PackageStatus? = { status }
val setStatus: PackageRepresentable.(PackageStatus?) -> Unit = { status = it }
