/*
 * Gives user items their sync status and API form. Implementers must override apiRepresentation or
 * toJson, because each default returns the other.
 */
package net.daldetra.apcore.models

interface UserSyncItem {
    var rawStatus: String

    val apiRepresentation: Any
        get() = toJson()

    fun toJson(): Any = apiRepresentation

    /**
     * Reading throws if rawStatus holds text that matches no status name.
     */
    var status: UserItemStatus
        get() = UserItemStatus.valueOf(rawStatus)
        set(value) { rawStatus = value.text }

    fun updateStatus(newStatus: UserItemStatus) {
        status = newStatus
    }

    fun toSyncJson(): Any = apiRepresentation
}
