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
        pkg.setId(obj.b("id"))
        pkg.setTitle(obj.getString("title"))
        pkg.setBuildDate(obj.getDate("buildDate"))
        pkg.setInstallDate(obj.getDate("installDate"))
        // Install date and polygon data become null whenever h reports true for their field.
        pkg.setInstallDate(if (!obj.h("installDate")) {
            obj.getDate("installDate")
        } else null)
        pkg.setSize(obj.b("size"))
        pkg.setIntl(obj.a("intl"))
        pkg.setX(obj.b("x"))
        pkg.setY(obj.b("y"))
        pkg.setTop(obj.b("t"))
        pkg.setLeft(obj.b("l"))
        pkg.setBottom(obj.b("b"))
        pkg.setRight(obj.b("r"))
        pkg.setTrailCount(obj.b("numTrails"))
        pkg.setLengthOfAllTrails(obj.b("lengthOfAllTrails"))
        pkg.setPolygonData(if (!obj.h("polygonData")) {
            obj.d("polygonData")
        } else null)
        pkg.setInstallable(obj.a("installable"))
        pkg.setRawState(obj.getString("rawState"))
        pkg.setRawStatus(obj.getString("rawStatus"))
        return pkg
    }
}
