/*
 * Holds the non-null email and password from a login form.
 */
package net.daldetra.android.controller.profile

class LoginFormInput(val email: String, val password: String)
