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
    private lateinit var rawState: String
    private var rawStatus: String? = null
    private var numTrails: Int = 0
    private var lengthOfAllTrails: Int = 0
    private var polygonData: ByteArray? = null

    /**
     * These defaults fill the lateinit title, build date and state, so the getters never read
     * unset fields. New packages start as Available.
     */
    init {
        a("")
        a(Date(0))
        c(PackageState.Available.rawValue)
    }

    fun setId(id: Int) {
        a(id)
    }

    fun getId(): Int {
        return C_()
    }

    fun setTitle(title: String) {
        a(title)
    }

    fun getTitle(): String {
        return D_()
    }

    fun setBuildDate(buildDate: Date) {
        a(buildDate)
    }

    fun getBuildDate(): Date {
        return f()
    }

    fun getSize(): Int {
        return g()
    }

    fun setSize(size: Int) {
        b(size)
    }

    fun setInstallable(installable: Boolean) {
        a(installable)
    }

    override fun getInstallable(): Boolean {
        return h()
    }

    fun getPhotoUrl(): String? {
        return i()
    }

    fun setPhotoUrl(photoUrl: String?) {
        b(photoUrl)
    }

    override fun getInstallDate(): Date? {
        return j()
    }

    fun setInstallDate(installDate: Date?) {
        b(installDate)
    }

    fun getX(): Int {
        return k()
    }

    fun setX(x: Int) {
        c(x)
    }

    fun getY(): Int {
        return l()
    }

    fun setY(y: Int) {
        d(y)
    }

    fun getL(): Int {
        return m()
    }

    fun setL(l: Int) {
        e(l)
    }

    fun getT(): Int {
        return n()
    }

    fun setT(t: Int) {
        f(t)
    }

    fun getR(): Int {
        return o()
    }

    fun setR(r: Int) {
        g(r)
    }

    fun getB(): Int {
        return p()
    }

    fun setB(b: Int) {
        h(b)
    }

    override fun getIntl(): Boolean {
        return q()
    }

    fun setIntl(intl: Boolean) {
        b(intl)
    }

    override fun getRawState(): String {
        return r()
    }

    override fun setRawState(value: String) {
        c(value)
    }

    override fun getRawStatus(): String? {
        return s()
    }

    override fun setRawStatus(value: String?) {
        d(value)
    }

    fun setNumTrails(numTrails: Int) {
        i(numTrails)
    }

    fun getLengthOfAllTrails(): Int {
        return u()
    }

    fun setLengthOfAllTrails(lengthOfAllTrails: Int) {
        j(lengthOfAllTrails)
    }

    fun getPolygonData(): ByteArray? {
        return v()
    }

    fun setPolygonData(polygonData: ByteArray?) {
        a(polygonData)
    }

    /**
     * True only for a Selected package that has an install date. A null install date gives false,
     * and so does an update already in progress.
     */
    fun getNeedsUpdate(): Boolean {
        return PackageStatusUtils.getState(this) === PackageState.Selected &&
                getInstallDate()?.let {
                    // Measured in milliseconds. The value is negative when the build date is later
                    // than the install date.
                    val age = it.time - getBuildDate().time
                    // Here an update is needed only once the build is at least 14 days newer than
                    // the install. For example, an install at 0 ms and a build at 1_300_000_000 ms
                    // give 1_300_000 seconds, which passes.
                    if (AppSession.Session.app === App.NationalParks) {
                        // 1_209_600 seconds = 14 days
                        -1 * age / 1_000 >= 1_209_600 && !PackageStatusUtils.isUpdateInProgress(this)
                    } else {
                        // In other apps, any build that is newer than the install counts as
                        // needing an update.
                        age < 0 && !PackageStatusUtils.isUpdateInProgress(this)
                    }
                } ?: false
    }

    fun getPoints(): List<Point> {
        val points = ArrayList<Point>()
        // Missing polygon data gives an empty list rather than an error.
        val polygonBytes: ByteArray = getPolygonData() ?: return points

        val store = polygonBytes
        // The bytes must be a UTF-8 JSON array of pairs. Malformed text makes JSONArray throw.
        val json = String(store, Charsets.UTF_8)
        val array = JSONArray(json)

        // When the array has length 0 this range is empty, so no points are added.
        for (i in 0..array.length() - 1) {
            val pair = array.getJSONArray(i)
            // Entries with fewer than two values are skipped. Values after the second are ignored.
            if (pair.length() >= 2) {
                // getInt converts each value to an int, so fractional coordinates lose their
                // fraction.
                val lon = pair.getInt(0)
                val lat = pair.getInt(1)
                // Only the position comes from the data. The remaining Point fields are zero.
                points.add(Point(lon, lat, 0.0f, 0.0f, 0.0f, 0))
            }
        }

        return points
    }

    // Realm accessors backing the fields above
    fun C_(): Int {
        return id
    }

    fun D_(): String {
        return title
    }

    fun a(id: Int) {
        this.id = id
    }

    fun a(title: String) {
        this.title = title
    }

    fun a(buildDate: Date) {
        this.buildDate = buildDate
    }

    fun a(installable: Boolean) {
        this.installable = installable
    }

    fun a(polygonData: ByteArray?) {
        this.polygonData = polygonData
    }

    fun b(size: Int) {
        this.size = size
    }

    fun b(photoUrl: String?) {
        this.photoUrl = photoUrl
    }

    fun b(installDate: Date?) {
        this.installDate = installDate
    }

    fun b(intl: Boolean) {
        this.intl = intl
    }

    fun c(x: Int) {
        this.x = x
    }

    fun c(rawState: String) {
        this.rawState = rawState
    }

    fun d(y: Int) {
        this.y = y
    }

    fun d(rawStatus: String?) {
        this.rawStatus = rawStatus
    }

    fun e(l: Int) {
        this.l = l
    }

    fun f(t: Int) {
        this.t = t
    }

    fun g(r: Int) {
        this.r = r
    }

    fun h(b: Int) {
        this.b = b
    }

    fun i(numTrails: Int) {
        this.numTrails = numTrails
    }

    fun j(lengthOfAllTrails: Int) {
        this.lengthOfAllTrails = lengthOfAllTrails
    }

    fun f(): Date {
        return buildDate
    }

    fun g(): Int {
        return size
    }

    fun h(): Boolean {
        return installable
    }

    fun i(): String? {
        return photoUrl
    }

    fun j(): Date? {
        return installDate
    }

    fun k(): Int {
        return x
    }

    fun l(): Int {
        return y
    }

    fun m(): Int {
        return l
    }

    fun n(): Int {
        return t
    }

    fun o(): Int {
        return r
    }

    fun p(): Int {
        return b
    }

    fun q(): Boolean {
        return intl
    }

    fun r(): String {
        return rawState
    }

    fun s(): String? {
        return rawStatus
    }

    fun t(): Int {
        return numTrails
    }

    fun u(): Int {
        return lengthOfAllTrails
    }

    fun v(): ByteArray? {
        return polygonData
    }
}
