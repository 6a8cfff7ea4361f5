/*
 * Stores app settings and the logged-in user's profile in a SharedPreferences store that a
 * subclass supplies, and decides whether package caching is due. Every accessor goes through
 * prefs: when it is null, reads return defaults or null and store writes are skipped. Setters
 * commit synchronously. Setting the user or the base layer also posts an EventBus event, and user
 * changes are passed on to each entry in loginListeners.
 */
package net.daldetra.aputils

import android.content.Context
import android.content.SharedPreferences
import net.daldetra.aputils.api.User
import net.daldetra.aputils.map.MapBaseLayer
import net.daldetra.aputils.map.MapBaseLayerChangeEvent
import net.daldetra.aputils.packagesync.PackageCacheCalculator
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.locks.ReentrantLock

abstract class BaseUserSettings : PackageCacheCalculator {

    companion object {
        private var lastPackageCacheDateKey = "LAST_PACKAGE_CACHE_DATE"
        private var measurementSystemKey = "MEASUREMENT_SYSTEM"
        private var userIdKey = "USER_ID"
        private var userFirstKey = "USER_FIRST"
        private var userLastKey = "USER_LAST"
        private var userEmailKey = "USER_EMAIL"
        private var userAvatarKey = "USER_AVATAR"
		private var userAdministratorKey = "USER_ADMINISTRATOR"
		private var userMemberSinceKey = "USER_MEMBER_SINCE"
		private var userPointsKey = "USER_POINTS"
		private var userTermsAcceptedKey = "USER_TERMS_ACCEPTED"
		private var baseLayerKey = "BASE_LAYER"
		/**
		 * Cleared on logout together with the user's identity fields.
		 */
		private const val termsAgreedInVersionKey = "TERMS_AGREED_IN_VERSION"
    }

    var lastPackageCacheDate: Date?
	get() {
            // The default 0 for an absent key, or any value at or below 0, reads as no date, so a
            // missing key and a cleared one both give null.
            val cacheTime: Long? = prefs?.getLong(lastPackageCacheDateKey, 0)

	    cacheTime.apply{
                return if(this == null || this <= 0){
                    null
                } else{
                    Date(this)
                }
	    }
    	}
        set(date) {
            // A null date removes the key instead of storing 0. Both branches commit before the
            // setter returns.
            prefs?.edit()?.apply {
                if (date != null) {
                    putLong(lastPackageCacheDateKey, date.time)
                    commit()
                } else {
                    remove(lastPackageCacheDateKey)
                    commit()
                }
            }
        }

	private val listenerLock = ReentrantLock()
	private val loginListeners: MutableList<UserLoginListener> = ArrayList()

    abstract val prefs: SharedPreferences?

    override fun shouldCachePackages(): Boolean {
        // Caching is due when no date is recorded or at least 24 hours (86,400,000 ms) have
        // passed. For example, a last cache 25 hours ago gives true and one 23 hours ago gives
        // false.
        return lastPackageCacheDate == null ||
            Date().time - lastPackageCacheDate!!.time >= (24 * 60 * 60 * 1000)
    }

    /**
     * Each subclass chooses the preference key used to store the build number for the given
     * context.
     */
    abstract fun getBuildNumKey(context: Context) : String

    fun getInstalledBuildNum(context: Context): Int? {
        val key = getBuildNumKey(context)

        // Gives 0 when nothing is stored, and null only when prefs is null.
        return prefs?.getInt(key, 0)
    }

    fun setInstalledBuildNum(context: Context, buildNumber: Int) {
        val prefsEditor = prefs?.edit()
        val key = getBuildNumKey(context)
        prefsEditor?.putInt(key, buildNumber)
        prefsEditor?.commit()
    }

    var measurementSystem : MeasurementSystem
        get() {
            val msName = prefs?.getString(measurementSystemKey, MeasurementSystem.Imperial.name) ?:
                                    MeasurementSystem.Imperial.name

            // valueOf throws IllegalArgumentException if the stored name matches no
            // MeasurementSystem constant. An unset key reads as Imperial.
            return MeasurementSystem.valueOf(msName)
        }
        set(msValue){
            prefs?.edit()?.apply {
                putString(measurementSystemKey, msValue.name)
                commit()
            }
        }

    var loggedInUser : User?
        get() {
            val userId: Long? = prefs?.getLong(userIdKey, 0)
            val userFirst: String? = prefs?.getString(userFirstKey, null)
            val userLast: String? = prefs?.getString(userLastKey, null)
            val userEmail: String? = prefs?.getString(userEmailKey, null)
			val userAvatar: String? = prefs?.getString(userAvatarKey, null)
			val userAdmin: Boolean = prefs?.getBoolean(userAdministratorKey, false) ?: false
			val userMemberSince: Long = prefs?.getLong(userMemberSinceKey, 0) ?: 0
			val userPoints: Int = prefs?.getInt(userPointsKey, 0) ?: 0
			val userTermsAccepted : Boolean = prefs?.getBoolean(userTermsAcceptedKey, false) ?: false


            // A user is rebuilt only when the id is positive and first name, last name and email
            // are all present. The avatar may be null, and the other fields fall back to false or
            // 0.
            if (userId != null && userId > 0 && userFirst != null && userLast != null && userEmail != null){
                return User(userId, userEmail, userFirst, userLast, userAvatar, userAdmin,
					userMemberSince, userPoints, userTermsAccepted)
            }

            return null
        }
        set(value){
            val prefsEditor = prefs?.edit()
            if (value != null){
                prefsEditor?.putLong(userIdKey, value.id)
                prefsEditor?.putString(userFirstKey, value.firstName)
                prefsEditor?.putString(userLastKey, value.lastName)
                prefsEditor?.putString(userEmailKey, value.email)
                prefsEditor?.putBoolean(userAdministratorKey, value.administrator)
                prefsEditor?.putLong(userMemberSinceKey, value.memberSince)
                prefsEditor?.putInt(userPointsKey, value.points)
                prefsEditor?.putBoolean(userTermsAcceptedKey, value.termsAccepted)

                // A null avatar removes the key so that an avatar saved for an earlier user is not
                // read back.
                if (value.avatar != null){
                    prefsEditor?.putString(userAvatarKey, value.avatar)
                } else {
                    prefsEditor?.remove(userAvatarKey)
                }

				prefsEditor?.commit()
				EventBus.getDefault().post(UserLoginEvent(value))
            }
            else{
	            // Logout leaves the administrator, member-since, points and terms-accepted entries
	            // in place. The getter still returns null because the id is gone.
	            prefsEditor?.remove(userIdKey)
	            prefsEditor?.remove(userFirstKey)
	            prefsEditor?.remove(userLastKey)
	            prefsEditor?.remove(userEmailKey)
	            prefsEditor?.remove(userAvatarKey)
				prefsEditor?.remove(termsAgreedInVersionKey)

				prefsEditor?.commit()
				EventBus.getDefault().post(UserLogoutEvent())
            }


			// Call all login change listeners with the new user value
			for(listener in loginListeners){
				// Runs after the commit and the event post, with the same value, which is null on
				// logout.
				listener.userLoginUpdated(value)
			}
        }

	var termsAgreedInVersion : String?
		get(){
			return prefs?.getString(termsAgreedInVersionKey, null)
		}
	set(value){
		prefs?.edit()?.apply{
			// In SharedPreferences, putString with null acts like remove.
			putString(termsAgreedInVersionKey, value)

			commit()
		}
	}

	var mapBaseLayer: MapBaseLayer
	get() {
		val stringName = prefs?.getString(baseLayerKey, MapBaseLayer.Terrain.name) ?:
			MapBaseLayer.Terrain.name

		// Defaults to Terrain when the key is unset. valueOf throws if the stored name is not a
		// MapBaseLayer constant.
		return MapBaseLayer.valueOf(stringName)
	}
	set(value){
		// The change event is posted after this block even when prefs is null and nothing was
		// saved.
		prefs?.edit()?.apply {
			putString(baseLayerKey, value.name)
			commit()
		}

		// Notify subscribers that the base layer changed
		EventBus.getDefault().post(MapBaseLayerChangeEvent())
	}

}
