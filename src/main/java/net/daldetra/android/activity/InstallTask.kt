package net.daldetra.android.activity

import android.content.Context
import timber.log.Timber
import com.fenvelio.android.user.UserProfile
import java.io.IOException
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getPackageRealmName
import net.daldetra.aputils.api.User
import net.daldetra.aputils.files.FileUtils

/**
 * Runs when the app is first installed: copies the bundled database from assets
 * and transfers an existing login.
 */
class InstallTask(context: Context, listener: InitTaskListener) : InitTask(context,
        listener), Runnable {
    /**
     * The commit happens only after performInstall returns. Any exception skips it and goes to
     * onError instead.
     */
    override fun run() {
        try {
            performInstall()
            InitTask.commitInstall()
            listener.onComplete()

        } catch (e: Exception) {
            Timber.e(e, "Error performing app install")
            listener.onError(e)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun performInstall() {
        /*
         * Step 1: Copy database from assets to data dir
         */
        val dbName = getPackageRealmName(AppSession.Session)
        // The asset must carry the realm file's name. If it is missing, an IOException fails the
        // whole install.
        val inputStream = context.assets.open(dbName)

        /* copy data to data dir for app to use */
        FileUtils.copyToDataDir(context, inputStream, dbName)
        Timber.d("Copied data from assets to $dbName")

        /* preserve dedicated user object */
        try {
            // Profile transfer errors are logged and swallowed. They never fail the install.
            val oldProfile = UserProfile.savedProfile()
            if (oldProfile != null) {
                val oldId = oldProfile.id
                val oldFirst = oldProfile.firstName
                val oldLast = oldProfile.lastName
                val oldEmail = oldProfile.email

                // A login is carried over only when all four fields are non-null. Otherwise no
                // current user is set.
                if (oldId != null && oldFirst != null && oldLast != null && oldEmail != null) {
                    Timber.d("Transferring existing login id=" + oldId + ",first=" + oldFirst + ",last=" + oldLast
                            + ",email=" + oldEmail)
                    val dedicatedUser = User(oldId, oldEmail, oldFirst, oldLast, null, false, 0, 0, false)
                    AppSettings.loggedInUser = dedicatedUser
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving old user profile")
        }

        /* sleep for DEBUG_SLEEP seconds */
        Thread.sleep(InitTask.DEBUG_SLEEP * 1000L)
    }
}
