/*
 * Installs a version 2 package file into the data Realm inside one transaction; the file is
 * gzipped UTF-8 text with one typed record per line. The package record is read first from the
 * package Realm, which is then closed. Each line's type prefix decides how the line is mapped and
 * stored, and every stored object is tagged with the package's reference. Users are kept in a map
 * for later lines. Area top photos are held until all lines are read, then attached just before
 * the commit. Any failing line except a bad User line aborts the install, and the transaction is
 * cancelled.
 */
package net.daldetra.apcore.sync.packagesync

import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.ApUser
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.packageRef
import net.daldetra.aputils.packagesync.PackageInstallException

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * Processes an InputStream and installs the package
 */
fun PackageSyncTask.installPackageV2(input: InputStream) {
    val startTime = System.currentTimeMillis()
    val packageRealm = AppSession.Session.getPackageRealm()

    // A missing package closes the package Realm and throws before the data Realm is opened.
    val pkg = packageRealm.where(Package::class.java)
            .equalTo("id", id)
            .findFirst() ?: throw IllegalArgumentException("Unable to find package with id $id").also { packageRealm.close() }
    val packageRef = pkg.packageRef
    Logger.info("Installing " + pkg.getTitle())
    // Closed before any data is written, so only the data Realm stays open during the install.
    packageRealm.close() // no longer needed

    // Checked after the package Realm is closed, so this failure leaves no Realm open.
    AppSession.Session.context ?: throw PackageInstallException("Context not set")
    val dataRealm = AppSession.Session.getDataRealm()

    var area: Area? = null
    // Top photos are resolved only after every line is read, because the Photo lines they name may
    // come later in the file than the Area line.
    val areaTopPhotos = mutableMapOf<Area, Array<Int>>()
    // User lines must come before the Photo, Trail and Gem lines that name them. A user not yet
    // seen resolves to null.
    val usersById = mutableMapOf<Int, ApUser>()

    try {
        dataRealm.beginTransaction()

        // The input is always read as gzipped UTF-8 text; there is no plain-text option.
        BufferedReader(InputStreamReader(GZIPInputStream(input), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->

            var totalLines = 0
            // Counts every non-blank line, whether its type is known or not, including the Package
            // line.
            var processedLines = 0
            var line = reader.readLine()
            // An empty file ends here without reading anything, and the transaction is then
            // committed with nothing added.
            line?.run {
                // The loop tests the var line, not the receiver of run, so each readLine below
                // moves it forward.
                while(line != null) {
                    // Blank lines are skipped and not counted toward processedLines.
                    if (line.isEmpty()) {
                        line = reader.readLine()
                        continue
                    }
                    try {
                        // The line type is the text before the first underscore, e.g. "Trail_..."
                        // gives "Trail". Only that first piece is used.
                        val dataType = line.split("_", limit = 4)[0]
                        // An unknown type is logged and becomes null. The line is still parsed and
                        // counted, then ignored by the else branch.
                        val lineType: PackageLineType? = try {
                            PackageLineType.valueOf(dataType)
                        } catch(ex: Exception) {
                            Logger.error(ex, "Error parsing line type for line $line")
                            null
                        }

                        // Only Trail lines are parsed with the second flag set.
                        val obj = PackageSyncV2Helpers.parseObjectLine(line, lineType == PackageLineType.Trail)
                        when (lineType) {

                            PackageLineType.Package -> {
                                // Progress is reported only after the Package line has given the
                                // total line count.
                                totalLines = obj.getInt("numLines")
                            }

                            PackageLineType.Area -> {
                                // area holds the mapped object, which is also the key in
                                // areaTopPhotos, so the top photos later go onto this same object.
                                area = ModelMapperV2.mapArea(obj)
                                area!!.packages.add(packageRef)
                                // Without a topPhotos list no entry is made, and the area is
                                // stored only once.
                                ModelMapperV2.getPhotoIds(obj, "topPhotos")?.let { ids ->
                                    // we will later get the local Photo db objects from the ids
                                    // so we can store the photos against the area.
                                    areaTopPhotos.put(area!!, ids)
                                }
                                dataRealm.insertOrUpdate(area)
                            }

                            PackageLineType.ChildArea -> {
                                val childArea = ModelMapperV2.mapArea(obj)
                                childArea.packages.add(packageRef)
                                // optInt gives 0 when parentId is absent, so a missing id and 0
                                // both leave the child without a parent.
                                val parentId = obj.optInt("parentId")
                                if (parentId > 0) {
                                    // The parent must have come from an earlier Area or ChildArea
                                    // line. If it isn't found, the child keeps the level set by
                                    // the mapper.
                                    val parent = dataRealm.where(Area::class.java)
                                            .equalTo("id", parentId)
                                            .findFirst()
                                    parent?.let {
                                        childArea.parent = parent
                                        childArea.level = parent.level + 1
                                    }
                                }
                                dataRealm.insertOrUpdate(childArea)
                            }

                            PackageLineType.Symbol -> {
                                val symbol = ModelMapperV2.mapSymbol(obj)
                                symbol.packages.add(packageRef)
                                dataRealm.insertOrUpdate(symbol)
                            }

                            PackageLineType.Photo -> {
                                val photo = ModelMapperV2.mapPhoto(obj)
                                photo.packages.add(packageRef)
                                // A missing or zero userId leaves the photo's user as the mapper
                                // set it.
                                val userId = obj.optInt("userId")
                                if (userId > 0) {
                                    photo.user = usersById[userId]
                                }
                                dataRealm.insertOrUpdate(photo)
                            }

                            PackageLineType.Trail -> {
                                val trail = ModelMapperV2.mapTrail(obj, usersById)

                                trail.packages.add(packageRef)

                                // Trail photos. Trail photos must have been added via a previous 'Photo' line
                                ModelMapperV2.getPhotoIds(obj, "photos")?.let { ids ->
                                    PackageSyncV2Helpers.getPhotos(dataRealm, ids)?.let { photos ->
                                        trail.photos.addAll(photos)
                                    }
                                }
                                dataRealm.insertOrUpdate(trail)
                            }

                            PackageLineType.Gem -> {
                                val gem = ModelMapperV2.mapGem(obj, usersById)
                                gem.packages.add(packageRef)

                                // Gem photos. Gem photos must have been added via a previous 'Photo' line
                                ModelMapperV2.getPhotoIds(obj, "photoIds")?.let { ids ->
                                    PackageSyncV2Helpers.getPhotos(dataRealm, ids)?.let { photos ->
                                        gem.photos.addAll(photos)
                                    }
                                }
                                dataRealm.insertOrUpdate(gem)
                            }

                            PackageLineType.User -> {
                                // A bad User line is only logged and skipped. It is still counted,
                                // and the install goes on, unlike failures in other line types.
                                try {
                                    // Users are also kept as a cache for 'person' fields on other
                                    // objects. Hence, we maintain a map of them.
                                    val user = ModelMapperV2.mapApUser(obj)
                                    dataRealm.insertOrUpdate(user)
                                    usersById.put(user.id, user)
                                } catch(ex: Exception) {
                                    Logger.error(ex, "Error parsing user line")
                                }
                            }

                            else -> {
                                // unknown line type
                            }
                        }

                        // Unknown line types and failed User lines are counted too.
                        processedLines++
                        if (totalLines > 0) {
                            // Progress lags one line behind. For example, the 50th line of 200
                            // reports 49 / 200 = 0.245.
                            updateProgress("PackageInstall", (processedLines - 1) / totalLines.toFloat(), 0.66f)
                        }
                        // checkCommit runs after every non-blank line, within the one open
                        // transaction.
                        checkCommit(dataRealm)
                    } catch (ex: Exception) {
                        // The rethrow lets the finally block below cancel the open transaction.
                        Logger.error(ex, "Error parsing line %s", line)
                        throw ex
                    }

                    line = reader.readLine()
                }

            }
        }

        // Add the top photos to the appropriate areas
        areaTopPhotos.forEach { (area, photoIds) ->
            PackageSyncV2Helpers.getPhotos(dataRealm, photoIds)?.let { photos ->
                area.topPhotos.addAll(photos)
                // The area was stored as a copy, so the copy with its top photos is stored again.
                dataRealm.insertOrUpdate(area)
            }
        }

        // The commit runs only after the deferred top photos are attached, so they land in the
        // same transaction.
        dataRealm.commitTransaction()
    } finally {
        // Cancels whenever the commit wasn't reached, for example after a rethrown line error.
        if (dataRealm.isInTransaction) {
            dataRealm.cancelTransaction()
        }
        // Only dataRealm is closed here; the package Realm was closed before the transaction
        // began.
        dataRealm.close()
    }

    // The elapsed time includes the package lookup. For example, 2500 ms logs 2.5.
    val elapsed = (System.currentTimeMillis() - startTime) / 1000f
    Logger.info("Install for $id took $elapsed seconds")
}
