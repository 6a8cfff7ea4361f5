package net.daldetra.apcore.models

val Package.packageRef: PackageRef
    get() {
        // Each access builds a new ref that copies only the id and the intl flag.
        val ref = PackageRef()
        ref.setId(this.getId())
        ref.setIntl(this.getIntl())
        return ref
    }
