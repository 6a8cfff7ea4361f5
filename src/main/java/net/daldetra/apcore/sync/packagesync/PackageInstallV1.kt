/*
 * Installs a version 1 package file. Each line is one JSON record: either an area with its child
 * areas, gems, symbols and photos, or a single trail with its photos. installPackage opens the
 * data and package Realms, wraps the stream (gzipped or not) in a UTF-8 reader, and hands it to
 * doV1Install inside one data transaction. Every stored object gets the package's reference added
 * to its packages list. Progress is reported per trail; any failing line aborts the install, and
 * the transaction is cancelled.
 */
package net.daldetra.apcore.sync.packagesync

import net.daldetra.aputils.log.Logger
import io.realm.Realm
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.packageRef
import net.daldetra.aputils.utils.decodeString
import net.daldetra.aputils.packagesync.PackageInstallException

import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * Processes the lines from the package install file.
 */
private fun doV1Install(task: PackageSyncTask, reader: BufferedReader, dataRealm: Realm, packageRealm: Realm) {
    // Child areas without a parent id take the area of the most recent area line as their parent.
    var area: Area? = null

    // The package record must exist in the package Realm. Otherwise IllegalArgumentException is
    // thrown before any line is read.
    val pkg = packageRealm.where(Package::class.java)
            .equalTo("id", task.id)
            .findFirst() ?: throw IllegalArgumentException("Unable to find package with id ${task.id}")
    // This same reference is added to every area, child area, gem, gem photo, symbol, photo and
    // trail stored below.
    val packageRef = pkg.packageRef

    Logger.info("Installing " + pkg.getTitle())

    // use closes the reader, and with it the input stream, when the loop ends or throws.
    reader.use {
        var totalTrails = 0
        var trailsDone = 0
        var line = it.readLine()
        while (line != null) {
            // Each raw line is decoded before JSON parsing; the error log below records the
            // decoded text, not the raw line.
            val input = decodeString(line)
            try {
                val obj = JSONObject(input)
                // A line that carries "numTrails" is an area line; any other line is read as a
                // single trail.
                if (obj.optInt("numTrails", -1) != -1) {
                    // The trail total adds up over all area lines, so progress is measured against
                    // every trail seen so far, not per area.
                    totalTrails += obj.getInt("numTrails")


                    // area is replaced on every area line, so children without a parent id attach
                    // to the area of their own line.
                    area = ModelMapper.mapArea(obj)
                    area.packages.add(packageRef)

                    dataRealm.insertOrUpdate(area)

                    ModelMapper
                            .getAreas(obj)
                            .forEach { childArea ->
                                childArea.apply {
                                    // The parent is looked up in dataRealm, so it must already be
                                    // inserted: the top area above, or an earlier child in this
                                    // list.
                                    if (childArea.parentId != null) {
                                        val parent = dataRealm.where(Area::class.java)
                                                .equalTo("id", childArea.parentId)
                                                .findFirst()
                                        this.parent = parent
                                        // A parent id that isn't found leaves parent null and
                                        // level 1, the same level as a direct child of the top
                                        // area.
                                        this.level = (parent?.level ?: 0) + 1
                                    } else {
                                        this.parent = area
                                        this.level = 1
                                    }
                                    packages.add(packageRef)
                                }
                                dataRealm.insertOrUpdate(childArea)
                            }
                    // checkCommit runs after each group of objects and after each trail, always on
                    // the one open dataRealm.
                    task.checkCommit(dataRealm)

                    ModelMapper
                            .getGems(obj)
                            .forEach { gem ->
                                gem.apply {
                                    packages.add(packageRef)
                                }
                                dataRealm.insertOrUpdate(gem)

                                // Gem photos are stored after their gem, and each is also tagged
                                // with the package.
                                gem.photos.forEach { gemPhoto ->
                                    gemPhoto.packages.add(packageRef)
                                    dataRealm.insertOrUpdate(gemPhoto)
                                }
                            }
                    task.checkCommit(dataRealm)

                    ModelMapper
                            .getSymbols(obj)
                            .forEach { symbol ->
                                symbol.packages.add(packageRef)
                                dataRealm.insertOrUpdate(symbol)
                            }
                    task.checkCommit(dataRealm)

                    ModelMapper
                            .getPhotos(obj)
                            .forEach { photo ->
                                photo.packages.add(packageRef)
                                dataRealm.insertOrUpdate(photo)
                            }
                    task.checkCommit(dataRealm)

                } else {
                    val trail = ModelMapper.mapTrail(obj).apply {
                        packages.add(packageRef)
                    }

                    // Photos are stored before the trail that links to them.
                    val photos = ModelMapper.getPhotos(obj)
                    photos.forEach { photo ->
                        photo.packages.add(packageRef)
                        dataRealm.insertOrUpdate(photo)
                    }

                    // The trail links to the photos stored just above.
                    trail.photos.addAll(photos)
                    dataRealm.insertOrUpdate(trail)
                    task.checkCommit(dataRealm)
                    // trailsDone counts trails from the start of the file. For example, the 30th
                    // trail, with 120 trails announced so far, reports 30 / 120 = 0.25.
                    trailsDone++

                    task.updateProgress("PackageInstall", trailsDone / totalTrails.toFloat(), 0.66f)
                }
            } catch (ex: Exception) {
                // The line is logged and the exception rethrown, so one bad line stops the install
                // and the caller's finally block runs.
                Logger.error(ex, "Error parsing line %s", input)
                throw ex
            }

            line = it.readLine()
        }

    }
}

/**
 * Processes an InputStream and installs the package
 */
fun PackageSyncTask.installPackage(input: InputStream, isZip: Boolean = true) {
    val startTime = System.currentTimeMillis()
    // Fails before any Realm is opened when the session has no context.
    AppSession.Session.context ?: throw PackageInstallException("Context not set")
    val dataRealm = AppSession.Session.getDataRealm()
    val packageRealm = AppSession.Session.getPackageRealm()

    try {
        // The whole file is read inside this transaction. If commitTransaction is not reached, the
        // finally block cancels whatever is still open.
        dataRealm.beginTransaction()

        // isZip defaults to true, so callers passing plain text must set it to false.
        val stream = if (isZip) GZIPInputStream(input) else input
        // The reader decodes UTF-8 with Kotlin's default buffer size.
        doV1Install(this, BufferedReader(InputStreamReader(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE), dataRealm, packageRealm)

        // Reached only if every line was installed.
        dataRealm.commitTransaction()
    } finally {
        if (dataRealm.isInTransaction) {
            dataRealm.cancelTransaction()
        }
        // Both Realms are closed even when the install fails.
        dataRealm.close()
        packageRealm.close()
    }

    // Milliseconds to seconds, e.g. 2500 ms gives 2.5.
    val elapsed = (System.currentTimeMillis() - startTime) / 1000f
    Logger.info("Install for $id took $elapsed seconds")
}
