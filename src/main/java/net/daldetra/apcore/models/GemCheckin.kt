/*
 * Holds one dated check-in against a gem as a Realm object queued for user sync. Each public
 * getter and setter goes through the realm accessors at the end, and toJson returns
 * getApiRepresentation, which builds the upload payload from the gem's id, the optional notes and
 * the date in seconds.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import org.json.JSONObject
import java.util.Date
import java.util.UUID

open class GemCheckin : RealmObject(), UserSyncItem {
    private var gem: Gem? = null
    private lateinit var date: Date
    private var notes: String? = null
    private lateinit var internalId: String
    override lateinit var rawStatus: String

    /**
     * Sets the lateinit date, internalId and rawStatus for every new instance, so reads never hit
     * an uninitialised field; the date starts as now and can be replaced with setDate.
     */
    init {
        realmSetDate(Date())
        realmSetInternalId(UUID.randomUUID().toString())
        realmSetRawStatus(UserItemStatus.New.text)
    }

    override fun toJson(): Any {
        return getApiRepresentation()
    }

    fun setGem(gem: Gem?) {
        realmSetGem(gem)
    }

    fun getGem(): Gem? {
        return realmGetGem()
    }

    fun setDate(date: Date) {
        realmSetDate(date)
    }

    fun getDate(): Date {
        return realmGetDate()
    }

    fun setNotes(notes: String?) {
        realmSetNotes(notes)
    }

    fun getNotes(): String? {
        return realmGetNotes()
    }

    fun getApiRepresentation(): JSONObject {
        val json = JSONObject()
        // A gem must be set first; otherwise the !! throws NullPointerException.
        json.put("id", getGem()!!.id)
        if (getNotes() != null) {
            json.put("notes", getNotes()!!)
        }
        // Integer division to whole seconds drops the remainder: 1_700_000_000_999 ms becomes
        // 1_700_000_000.
        json.put("date", getDate().time / 1_000)
        return json
    }

    // Realm accessors backing the fields above
    fun realmSetDate(date: Date) {
        this.date = date
    }

    fun realmSetGem(gem: Gem?) {
        this.gem = gem
    }

    fun realmGetDate(): Date {
        return date
    }

    fun realmSetInternalId(internalId: String) {
        this.internalId = internalId
    }

    fun realmSetRawStatus(rawStatus: String) {
        this.rawStatus = rawStatus
    }

    fun realmGetNotes(): String? {
        return notes
    }

    fun realmSetNotes(notes: String?) {
        this.notes = notes
    }

    fun realmGetGem(): Gem? {
        return gem
    }

    fun realmGetInternalId(): String {
        return internalId
    }

    fun realmGetRawStatus(): String {
        return rawStatus
    }
}
