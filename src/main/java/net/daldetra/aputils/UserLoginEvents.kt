/*
 * Event types for a login or logout, and a callback for user changes.
 */
package net.daldetra.aputils

import net.daldetra.aputils.api.User

class UserLoginEvent(val user: User)

class UserLogoutEvent

interface UserLoginListener {
    fun userLoginUpdated(user: User?)
}
