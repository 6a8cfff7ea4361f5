/*
 * Extension properties turn a PackageRepresentable's raw state and status values into PackageState
 * and PackageStatus, and derive syncing, install and delete flags from them.
 */
package net.daldetra.aputils.models

var PackageRepresentable.state : PackageState
    get() = PackageState.valueOf(getRawState())
    set(newSt) {setRawState(newSt.rawValue)}

/**
 * A null raw status reads back as null, and setting null stores null.
 */
var PackageRepresentable.status : PackageStatus?
    get() = if (getRawStatus() == null) null else PackageStatus.valueOf(getRawStatus()!!)
    set(st) {setRawStatus(st?.rawValue)}

val PackageRepresentable.isSyncing : Boolean
    get() = status == PackageStatus.Installing || status == PackageStatus.Updating || status == PackageStatus.Removing

/**
 * True only for a selected, installable package that has no install date yet.
 */
val PackageRepresentable.needsInstall : Boolean
    get() = this.state == PackageState.Selected &&
            this.getInstallable() &&
            this.getInstallDate() == null

val PackageRepresentable.needsDelete : Boolean
    get() = this.state == PackageState.PendingDelete
