package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealmObject
import net.daldetra.apcore.models.Package

/**
 * Builds a [Package] from a dynamic realm object during the schema version 9 migration.
 */
object SchemaVersion9PackageMapper {

    /**
     * Builds the Package field by field; the short keys t, l, b and r fill top, left, bottom and
     * right.
     */
    fun mapPackage(obj: DynamicRealmObject): Package {
        val pkg = Package()
        pkg.setId(obj.getInt("id"))
        pkg.setTitle(obj.getString("title"))
        pkg.setBuildDate(obj.getDate("buildDate"))
        pkg.setInstallDate(obj.getDate("installDate"))
        // Install date and polygon data become null whenever isNull reports true for their field.
        pkg.setInstallDate(if (!obj.isNull("installDate")) {
            obj.getDate("installDate")
        } else null)
        pkg.setSize(obj.getInt("size"))
        pkg.setIntl(obj.getBoolean("intl"))
        pkg.setX(obj.getInt("x"))
        pkg.setY(obj.getInt("y"))
        pkg.setT(obj.getInt("t"))
        pkg.setL(obj.getInt("l"))
        pkg.setB(obj.getInt("b"))
        pkg.setR(obj.getInt("r"))
        pkg.setNumTrails(obj.getInt("numTrails"))
        pkg.setLengthOfAllTrails(obj.getInt("lengthOfAllTrails"))
        pkg.setPolygonData(if (!obj.isNull("polygonData")) {
            obj.getBlob("polygonData")
        } else null)
        pkg.setInstallable(obj.getBoolean("installable"))
        pkg.setRawState(obj.getString("rawState"))
        pkg.setRawStatus(obj.getString("rawStatus"))
        return pkg
    }
}
