/*
 * Stores one downloadable package as a Realm object keyed by id, with its title, build and install
 * dates, size, flags, state and status strings, trail figures and polygon bytes. Each public
 * getter and setter delegates to the matching realm accessor further down, and the interface
 * overrides let PackageStatusUtils read it as a PackageRepresentable. getNeedsUpdate combines the
 * state from PackageStatusUtils, the two dates and the running app from AppSession into one flag,
 * and getPoints turns the polygon bytes, UTF-8 JSON of coordinate pairs, into Point objects.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.apcore.AppSession
import net.daldetra.aputils.App
import net.daldetra.aputils.models.PackageRepresentable
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.PackageStatusUtils
import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.Location
import org.json.JSONArray
import java.util.Date

open class Package : RealmObject(), PackageRepresentable {
    /**
     * Realm primary key, so each stored Package must have a distinct id; it stays 0 until setId is
     * called.
     */
    @PrimaryKey
    private var id: Int = 0
    private lateinit var title: String
    private lateinit var buildDate: Date
    private var size: Int = 0
    private var installable: Boolean = false
    private var photoUrl: String? = null
    private var installDate: Date? = null
    private var x: Int = 0
    private var y: Int = 0
    private var l: Int = 0
    private var t: Int = 0
    private var r: Int = 0
    private var b: Int = 0
    private var intl: Boolean = false
    /**
     * Raw text of a PackageState; init starts it at Available, and unlike rawStatus it can never
     * be null.
     */
    private lateinit var rawState: String
    private var rawStatus: String? = null
    private var numTrails: Int = 0
    private var lengthOfAllTrails: Int = 0
    /**
     * UTF-8 JSON array of [lon, lat] pairs, decoded by getPoints; null yields no points.
     */
    private var polygonData: ByteArray? = null

    /**
     * Gives title, buildDate and rawState values on construction so their lateinit reads cannot
     * fail; with buildDate left at Date(0), the age in getNeedsUpdate equals the install time and
     * is not negative for any install after the epoch, so no update is reported.
     */
    init {
        realmSetTitle("")
        realmSetBuildDate(Date(0))
        realmSetRawState(PackageState.Available.rawValue)
    }

    fun setId(id: Int) {
        realmSetId(id)
    }

    fun getId(): Int {
        return realmGetId()
    }

    fun setTitle(title: String) {
        realmSetTitle(title)
    }

    fun getTitle(): String {
        return realmGetTitle()
    }

    fun setBuildDate(buildDate: Date) {
        realmSetBuildDate(buildDate)
    }

    fun getBuildDate(): Date {
        return realmGetBuildDate()
    }

    fun getSize(): Int {
        return realmGetSize()
    }

    fun setSize(size: Int) {
        realmSetSize(size)
    }

    fun setInstallable(installable: Boolean) {
        realmSetInstallable(installable)
    }

    override fun getInstallable(): Boolean {
        return realmGetInstallable()
    }

    fun getPhotoUrl(): String? {
        return realmGetPhotoUrl()
    }

    fun setPhotoUrl(photoUrl: String?) {
        realmSetPhotoUrl(photoUrl)
    }

    override fun getInstallDate(): Date? {
        return realmGetInstallDate()
    }

    fun setInstallDate(installDate: Date?) {
        realmSetInstallDate(installDate)
    }

    fun getX(): Int {
        return realmGetX()
    }

    fun setX(x: Int) {
        realmSetX(x)
    }

    fun getY(): Int {
        return realmGetY()
    }

    fun setY(y: Int) {
        realmSetY(y)
    }

    fun getL(): Int {
        return realmGetL()
    }

    fun setL(l: Int) {
        realmSetL(l)
    }

    fun getT(): Int {
        return realmGetT()
    }

    fun setT(t: Int) {
        realmSetT(t)
    }

    fun getR(): Int {
        return realmGetR()
    }

    fun setR(r: Int) {
        realmSetR(r)
    }

    fun getB(): Int {
        return realmGetB()
    }

    fun setB(b: Int) {
        realmSetB(b)
    }

    override fun getIntl(): Boolean {
        return realmGetIntl()
    }

    fun setIntl(intl: Boolean) {
        realmSetIntl(intl)
    }

    override fun getRawState(): String {
        return realmGetRawState()
    }

    /**
     * Any string is stored as given, with no check that it names a PackageState.
     */
    override fun setRawState(value: String) {
        realmSetRawState(value)
    }

    override fun getRawStatus(): String? {
        return realmGetRawStatus()
    }

    override fun setRawStatus(value: String?) {
        realmSetRawStatus(value)
    }

    fun setNumTrails(numTrails: Int) {
        realmSetNumTrails(numTrails)
    }

    fun getLengthOfAllTrails(): Int {
        return realmGetLengthOfAllTrails()
    }

    fun setLengthOfAllTrails(lengthOfAllTrails: Int) {
        realmSetLengthOfAllTrails(lengthOfAllTrails)
    }

    fun getPolygonData(): ByteArray? {
        return realmGetPolygonData()
    }

    fun setPolygonData(polygonData: ByteArray?) {
        realmSetPolygonData(polygonData)
    }

    /**
     * True only for a Selected package that has an install date. A null install date gives false,
     * and so does an update already in progress.
     */
    fun getNeedsUpdate(): Boolean {
        return PackageStatusUtils.getState(this) === PackageState.Selected &&
                getInstallDate()?.let {
                    // Milliseconds from build to install, negative when the build is newer than
                    // the install. Example: installed at 1_000_000_000 ms and built at
                    // 2_300_000_000 ms gives -1_300_000_000.
                    val age = it.time - getBuildDate().time
                    // NationalParks needs the build to be at least 14 days newer: the example
                    // gives -1 * age / 1_000 = 1_300_000 seconds, which reaches 1_209_600, so the
                    // result is true unless an update is in progress.
                    if (AppSession.Session.app === App.NationalParks) {
                        // 1_209_600 seconds = 14 days
                        -1 * age / 1_000 >= 1_209_600 && !PackageStatusUtils.isUpdateInProgress(this)
                    } else {
                        // Other apps report an update for any newer build, even by 1 ms; an equal
                        // or older build gives false.
                        age < 0 && !PackageStatusUtils.isUpdateInProgress(this)
                    }
                } ?: false
    }

    fun getPoints(): List<Point> {
        val points = ArrayList<Point>()
        // Null polygon data returns the empty list without parsing.
        val polygonBytes: ByteArray = getPolygonData() ?: return points

        val json = String(polygonBytes, Charsets.UTF_8)
        // org.json throws JSONException when the text is not a JSON array, and that exception
        // reaches the caller.
        val array = JSONArray(json)

        // For an empty array the range 0..-1 has no steps; each element must itself be an array or
        // getJSONArray throws.
        for (i in 0..array.length() - 1) {
            val pair = array.getJSONArray(i)
            // Entries with fewer than two values are skipped, and values past the second are
            // ignored.
            if (pair.length() >= 2) {
                // getInt reads a decimal like 12.7 as 12, so coordinates keep only their integer
                // part.
                val lon = pair.getInt(0)
                val lat = pair.getInt(1)
                // Only the two coordinates come from the data; the remaining four arguments are
                // fixed at zero.
                points.add(Point(lon, lat, 0.0f, 0.0f, 0.0f, 0))
            }
        }

        return points
    }

    // Realm accessors backing the fields above
    fun realmGetId(): Int {
        return id
    }

    fun realmGetTitle(): String {
        return title
    }

    fun realmSetId(id: Int) {
        this.id = id
    }

    fun realmSetTitle(title: String) {
        this.title = title
    }

    /**
     * Read back through getBuildDate in getNeedsUpdate, so changing it shifts the age compared
     * there.
     */
    fun realmSetBuildDate(buildDate: Date) {
        this.buildDate = buildDate
    }

    fun realmSetInstallable(installable: Boolean) {
        this.installable = installable
    }

    fun realmSetPolygonData(polygonData: ByteArray?) {
        this.polygonData = polygonData
    }

    fun realmSetSize(size: Int) {
        this.size = size
    }

    fun realmSetPhotoUrl(photoUrl: String?) {
        this.photoUrl = photoUrl
    }

    /**
     * Null here makes getNeedsUpdate false whatever the state.
     */
    fun realmSetInstallDate(installDate: Date?) {
        this.installDate = installDate
    }

    fun realmSetIntl(intl: Boolean) {
        this.intl = intl
    }

    fun realmSetX(x: Int) {
        this.x = x
    }

    /**
     * Called from init and from the overridden setRawState; this is the only place rawState is
     * assigned.
     */
    fun realmSetRawState(rawState: String) {
        this.rawState = rawState
    }

    fun realmSetY(y: Int) {
        this.y = y
    }

    fun realmSetRawStatus(rawStatus: String?) {
        this.rawStatus = rawStatus
    }

    fun realmSetL(l: Int) {
        this.l = l
    }

    fun realmSetT(t: Int) {
        this.t = t
    }

    fun realmSetR(r: Int) {
        this.r = r
    }

    fun realmSetB(b: Int) {
        this.b = b
    }

    fun realmSetNumTrails(numTrails: Int) {
        this.numTrails = numTrails
    }

    fun realmSetLengthOfAllTrails(lengthOfAllTrails: Int) {
        this.lengthOfAllTrails = lengthOfAllTrails
    }

    fun realmGetBuildDate(): Date {
        return buildDate
    }

    fun realmGetSize(): Int {
        return size
    }

    fun realmGetInstallable(): Boolean {
        return installable
    }

    fun realmGetPhotoUrl(): String? {
        return photoUrl
    }

    fun realmGetInstallDate(): Date? {
        return installDate
    }

    fun realmGetX(): Int {
        return x
    }

    fun realmGetY(): Int {
        return y
    }

    fun realmGetL(): Int {
        return l
    }

    fun realmGetT(): Int {
        return t
    }

    fun realmGetR(): Int {
        return r
    }

    fun realmGetB(): Int {
        return b
    }

    fun realmGetIntl(): Boolean {
        return intl
    }

    fun realmGetRawState(): String {
        return rawState
    }

    fun realmGetRawStatus(): String? {
        return rawStatus
    }

    fun realmGetNumTrails(): Int {
        return numTrails
    }

    fun realmGetLengthOfAllTrails(): Int {
        return lengthOfAllTrails
    }

    /**
     * Non-null but empty bytes skip the early return in getPoints and reach the JSON parser.
     */
    fun realmGetPolygonData(): ByteArray? {
        return polygonData
    }
}
