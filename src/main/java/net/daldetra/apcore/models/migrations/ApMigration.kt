/*
 * Upgrades the app's main Realm schema from an older stored version to the current one through the
 * RealmMigration callback. migrate runs a series of version blocks in ascending order, and each
 * block adds, removes or reshapes classes and fields through the DynamicRealm schema. The block
 * for old versions up to 8 also moves data: PackageCollector maps each Package row into
 * schemaVersion9MigratedPackages, and PackageRefLinker rewires the package links of five classes
 * to new PackageRef rows. The linker shares one id map across those classes, so each package id
 * gets a single row. Later blocks rely on types that earlier blocks create.
 */
package net.daldetra.apcore.models.migrations

import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmFieldType
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

import java.util.Date

import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.models.Package

/**
 * Migrate the schema data store from one version to another
 */
object ApMigration : RealmMigration {
    /**
     * Filled by PackageCollector during the step for old versions up to 8, with one mapped Package
     * per existing Package row, so other code can read the old package data after the Package
     * links are rewritten.
     */
    val schemaVersion9MigratedPackages = mutableListOf<Package>()

    /**
     * Every block is guarded by oldVersion <= N, so the blocks add up: a realm at version 5 runs
     * the blocks for 5, 6, 7 and so on through 18, in that order. The order matters because ApUser
     * (v4) and PackageRef (v8) are linked to by later blocks. newVersion is only logged, and a
     * null realm does nothing.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        if (realm != null) {
            Logger.log("realm migrate ${realm.configuration.path} from version ${oldVersion} to $newVersion")
            val schema = realm.schema

            if (oldVersion <= 2) { // <= to v2
                schema.get("City")
                        ?.addField("state", String::class.java, FieldAttribute.REQUIRED)
                        ?.addField("searchRadius", Int::class.java)
                schema.get("Package")
                        ?.removeField("url")
                schema.get("Trail")
                        ?.removeField("landManagerUrl")
                        ?.removeField("landManager")

                // Area.topPhotos is added only when a Photo class exists, because the list needs
                // the Photo schema as its element type.
                schema.get("Photo")
                        ?.let { photo -> schema.get("Area")?.addRealmListField("topPhotos", photo) }
            }
            if (oldVersion <= 3) { // <= to v3
                schema.get("Photo")
                        ?.addField("width", Int::class.java)
                schema.get("Photo")
                        ?.addField("height", Int::class.java)
            }
            if (oldVersion <= 4) { // <= to v4
                // schema.create returns the new schema directly, so the chain needs no safe calls,
                // and tcSchema is kept as the element type of Trail.conditions.
                val tcSchema = schema.create("TrailCondition")
                        .addField("date", Date::class.java, FieldAttribute.REQUIRED)
                        .addField("rawStatus", String::class.java, FieldAttribute.REQUIRED)
                        .addField("desc", String::class.java, FieldAttribute.REQUIRED)
                schema.get("Trail")
                        ?.addRealmListField("conditions", tcSchema)
                schema.get("Trail")
                        ?.addField("lastConditionUpdate", Date::class.java)

                schema.get("Package")
                        ?.addField("numTrails", Int::class.java, FieldAttribute.REQUIRED)
                schema.get("Package")
                        ?.addField("lengthOfAllTrails", Int::class.java, FieldAttribute.REQUIRED)
                schema.get("Package")
                        ?.addField("polygonData", ByteArray::class.java)

                // ApUser is keyed by an int id and is reused as a link target here for Trail and
                // Gem, in v11 for Photo.user and in v15 for Comment.user.
                val userSchema = schema.create("ApUser")
                        .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("name", String::class.java, FieldAttribute.REQUIRED)
                        .addField("avatar", String::class.java, FieldAttribute.REQUIRED)
                schema.get("Trail")
                        ?.addRealmObjectField("contributor", userSchema)
                schema.get("Gem")
                        ?.addRealmObjectField("contributor", userSchema)

                schema.get("TrailConditionReport")
                        ?.addField("rawTrailStatus", String::class.java, FieldAttribute.REQUIRED)
                schema.get("TrailConditionReport")
                        ?.addField("internalId", String::class.java, FieldAttribute.REQUIRED)
            }
            if (oldVersion <= 5) { // <= to v5
                schema.get("Area")
                        ?.addField("numTrails", Int::class.java, FieldAttribute.REQUIRED)
            }
            if (oldVersion <= 6) { // <= to v6
                schema.get("Trail")?.addField("isRace", Boolean::class.java, FieldAttribute.REQUIRED)
                schema.get("Trail")?.addField("raceDate", Int::class.java, FieldAttribute.REQUIRED)
            }
            if (oldVersion <= 7) { // <= to v7
                // The three rating classes use the rated item's id as their primary key, so each
                // trail, photo or gem has at most one rating row, and none of them is linked from
                // another class.
                schema.create("TrailRating")
                        .addField("trailId", Int::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("rawStatus", String::class.java, FieldAttribute.REQUIRED)
                        .addField("score", Int::class.java)
                        .addField("rawDifficulty", String::class.java)
                schema.create("PhotoRating")
                        .addField("photoId", Int::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("rawStatus", String::class.java, FieldAttribute.REQUIRED)
                        .addField("score", Int::class.java)
                schema.create("GemRating")
                        .addField("gemId", Int::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("rawStatus", String::class.java, FieldAttribute.REQUIRED)
                        .addField("score", Int::class.java)
            }
            // The steps run in a fixed order: Package rows are read before any links change,
            // PackageRef must exist before the linker can create rows, and the linker then
            // replaces the packages list on each class.
            if (oldVersion <= 8) { // <= to v8: convert package data to use PackageRef, delete cities
                // remove cities table
                schema.remove("City")

                // to migrate the packages list properly, we need to do some custom handling
                // first, get the list of packages from the schema, run them through the mapper, and cache it
                schema.get("Package")?.transform(PackageCollector)

                // first, create our new PackageRef entity with an ID primary key
                val prSchema = schema.create("PackageRef")
                        .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                        .addField("installable", Boolean::class.java, FieldAttribute.REQUIRED)

                // we use this map to re-use the PackageRef entities created so far,
                // so we don't end up with duplicates
                val refsById = mutableMapOf<Int, DynamicRealmObject>()

                // we need to loop through entity, create a new field to hold tmp versions of our links
                // then migrate those into the new links, and delete the old one
                for (className in listOf("Area", "Trail", "Photo", "Gem", "Symbol")) {
                    // Four steps for each class. A temporary PackageRef list is added. The
                    // transform fills it from the old packages list, which must still exist while
                    // it runs. The old list is then removed, and only after that can the temporary
                    // list take the name packages. refsById is shared by all five classes, so a
                    // package linked from both an Area and a Trail maps to one PackageRef.
                    schema.get(className)?.addRealmListField("packages_tmp", prSchema)?.transform(PackageRefLinker(refsById, realm))?.removeField("packages")?.renameField("packages_tmp", "packages")
                }
            }
            if (oldVersion <= 9) { // <= v9
                // Makes avatar nullable, which v4 created as required.
                schema.get("ApUser")?.setNullable("avatar", true)
            }
            if (oldVersion <= 10) { // <= v10: add webcam details to area
                schema.get("Area")?.addField("webcamData", ByteArray::class.java)
            }
            if (oldVersion <= 11) { // <= v11: link photos to their user
                schema.get("ApUser")?.let { apUserSchema ->
                    schema.get("Photo")?.addRealmObjectField("user", apUserSchema)
                }
            }
            if (oldVersion <= 12) { // <= v12: migrate area and symbol data
                // The index changes are wrapped so that any failure is logged and swallowed, and
                // the remaining blocks still run. The hasIndex checks skip fields that are already
                // indexed.
                try {
                    schema.get("Area")?.let { areaSchema ->
                        if (!areaSchema.hasIndex("title")) {
                            areaSchema.addIndex("title")
                        }
                        if (!areaSchema.hasIndex("t")) {
                            areaSchema.addIndex("t")
                        }
                        if (!areaSchema.hasIndex("b")) {
                            areaSchema.addIndex("b")
                        }
                        if (!areaSchema.hasIndex("l")) {
                            areaSchema.addIndex("l")
                        }
                        if (!areaSchema.hasIndex("r")) {
                            areaSchema.addIndex("r")
                        }
                    }
                    schema.get("Symbol")?.let { symbolSchema ->
                        if (!symbolSchema.hasIndex("x")) {
                            symbolSchema.addIndex("x")
                        }
                        if (!symbolSchema.hasIndex("y")) {
                            symbolSchema.addIndex("y")
                        }
                    }
                } catch (ex: Exception) {
                    Logger.error(ex, "Error migrating data schmea to version 12")
                    // ignore
                }
            }
            // Trail gains a required dogs string and a nullable features string. The v15 block
            // later makes features required.
            if (oldVersion <= 13) { // <= v13
                if (schema != null) {
                    schema.get("Trail")?.let {
                        it.addField("dogs", String::class.java, FieldAttribute.REQUIRED)
                        it.addField("features", String::class.java)
                    }
                }
            }
            if (oldVersion <= 14) { // <= v14
                if (schema != null) {
                    schema.get("Trail")?.let {
                        it.addField("suppressOnTrailRun", Boolean::class.java)
                    }
                }
            }
            if (oldVersion <= 15) { // <= v15
                // Drops adoption and makes features required. trailSchema holds the result so that
                // the Comment block can attach comments to it, and it is null when there is no
                // Trail class.
                val trailSchema = schema?.get("Trail")?.removeField("adoption")?.setNullable("features", false)
                // Comment is created first and then used as the element type of the Trail and Gem
                // comments lists. It links to ApUser only when that class exists.
                schema?.create("Comment")?.apply {
                    this.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    this.addField("comment", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("date", Date::class.java, FieldAttribute.REQUIRED)
                    this.addField("userRating", Float::class.java, FieldAttribute.REQUIRED)
                    trailSchema?.addRealmListField("comments", this)
                    schema.get("Gem")?.addRealmListField("comments", this)
                    schema.get("ApUser")?.let { this.addRealmObjectField("user", it) }
                }
                // Campsite is held in campsiteSchema so that Campground, created next, can list
                // its campsites.
                val campsiteSchema = schema?.create("Campsite")?.apply {
                    this.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    this.addField("x", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("y", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("createdAt", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("updatedAt", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("name", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("location", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("siteWidth", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("siteLength", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("siteHeight", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("drivewayLength", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("maxVehicleLength", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("maxVehicles", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("tentPadWidth", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("tentPadLength", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("hikeInDistance", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("maxPeople", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("maxHorses", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("isAccessible", Boolean::class.java, FieldAttribute.REQUIRED)
                    this.addField("feeDescription", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("checkinTime", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("checkoutTime", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("campgroundId", Int::class.java, FieldAttribute.REQUIRED)
                }
                // name, landManager, city and state are indexed at creation, unlike the other
                // string fields.
                val campgroundSchema = schema?.create("Campground")?.apply {
                    this.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                    this.addField("x", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("y", Int::class.java, FieldAttribute.REQUIRED)
                    this.addField("name", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    this.addField("desc", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("landManager", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    this.addField("address1", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("address2", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("address3", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("address4", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("city", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    this.addField("state", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
                    this.addField("phone", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("email", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("directions", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("feeDescription", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("stayDescription", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("isAdaAccessible", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("externalUrl", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("reservationUrl", String::class.java, FieldAttribute.REQUIRED)
                    this.addField("photoUrl", String::class.java, FieldAttribute.REQUIRED)

                    // Features and activities are each wrapped in a one-field class because the
                    // fields are lists of objects whose element type is that class.
                    schema.create("CampgroundFeature")?.let {
                        it.addField("feature", String::class.java, FieldAttribute.REQUIRED)
                        this.addRealmListField("features", it)
                    }
                    schema.create("CampgroundActivity")?.let {
                        it.addField("activity", String::class.java, FieldAttribute.REQUIRED)
                        this.addRealmListField("activities", it)
                    }
                    campsiteSchema?.let {
                        this.addRealmListField("campsites", it)
                    }
                    // Campground.packages points at the PackageRef class created in the v8 block,
                    // so it links to the same shared package rows.
                    schema.get("PackageRef")?.let {
                        this.addRealmListField("packages", it)
                    }
                }
            }
            if (oldVersion <= 16) { // <= v16
                if (schema != null) {
                    schema.get("Track")?.let {
                        it.addField("elevationGain", Float::class.java)
                    }
                }
            }
            // The field checks let this block run whether or not the v16 block added
            // elevationGain. For example, a realm upgraded from version 16 gets elevationGain
            // renamed to ascent, and descent and duration are added.
            if (oldVersion <= 18) {
                if (schema != null) {
                    schema.get("Track")?.let {
                        if (it.hasField("elevationGain")) {
                            it.renameField("elevationGain", "ascent")
                        }
                        if (!it.hasField("descent")) {
                            it.addField("descent", Float::class.java)
                        }
                        if (!it.hasField("duration")) {
                            it.addField("duration", Long::class.java)
                        }
                        // A double ascent is dropped and added again as a float, so values stored
                        // in it are not carried over.
                        if (it.getFieldType("ascent") == RealmFieldType.DOUBLE) {
                            it.removeField("ascent")
                            it.addField("ascent", Float::class.java)
                        }
                        if (it.hasField("elapsedTime")) {
                            it.removeField("elapsedTime")
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the packages of the old schema and collects them
     */
    private object PackageCollector : RealmObjectSchema.Function {
        /**
         * transform calls this once for each Package row, and each mapped result is appended to
         * the shared list.
         */
        override fun apply(obj: DynamicRealmObject) {
            schemaVersion9MigratedPackages.add(SchemaVersion9PackageMapper.mapPackage(obj))
        }
    }

    /**
     * Fixup old articles to point to the new referenced packages
     */
    private class PackageRefLinker(private val refsById: MutableMap<Int, DynamicRealmObject>, private val realm: DynamicRealm) : RealmObjectSchema.Function {
        /**
         * Called once per row of each relinked class. For example, if Area A links packages 3 and
         * 7 and Trail T links package 7, A creates refs 3 and 7 and T reuses ref 7, which leaves
         * two PackageRef rows. The installable flag is copied from the old package when its ref is
         * first created.
         */
        override fun apply(obj: DynamicRealmObject) {
            val packages = obj.getList("packages")
            val tmp = obj.getList("packages_tmp")
            for (pObj in packages) {
                val id = pObj.getInt("id")

                // if we've already created a PackageRef entity, re-use it to avoid duplication
                var ref = refsById[id]
                if (ref == null) {
                    // createObject uses id as the primary key value, and Realm throws on a second
                    // object with the same primary key, which is why refsById is checked first.
                    ref = realm.createObject("PackageRef", id).apply {
                        this.setBoolean("installable", pObj.getBoolean("installable"))
                    }
                    refsById[id] = ref
                }
                tmp.add(ref)
            }
        }
    }
}
