package net.daldetra.apcore.models

val Package.packageRef: PackageRef
    get() {
        // Each access builds a new ref that copies only the id and the intl flag.
        val ref = PackageRef()
        ref.id = this.getId()
        ref.intl = this.getIntl()
        return ref
    }
