package net.daldetra.aputils.models

/**
 * valueOf matches constant names, so rawValue must equal the name to round-trip. Unknown names
 * throw.
 */
var PackageRepresentable.state : PackageState
    get() = PackageState.valueOf(stateName)
    set(newSt) {stateName = newSt.rawValue}

var PackageRepresentable.status : PackageStatus?
    get() = if (statusName == null) null else PackageStatus.valueOf(statusName!!)
    set(st) {statusName = st?.rawValue}

val PackageRepresentable.isSyncing : Boolean
    get() = status == PackageStatus.Installing || status == PackageStatus.Updating || status == PackageStatus.Removing

/**
 * Selected and available, with no installed version yet.
 */
val PackageRepresentable.needsInstall : Boolean
    get() = this.state == PackageState.Selected &&
            this.isAvailable &&
            this.installedVersion == null

val PackageRepresentable.needsDelete : Boolean
    get() = this.state == PackageState.PendingDelete
