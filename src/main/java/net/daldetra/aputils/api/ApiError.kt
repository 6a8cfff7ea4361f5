/*
 * BaseApi throws this exception for failed or unreadable answers, and it flags whether its message
 * came from the server.
 */
package net.daldetra.aputils.api

/**
 * An error answered by the API server: [code] is the HTTP status, the message is the server's own
 * when it sent one.
 */
class ApiError(message: String, val code: Int = 0, private val userMessage: Boolean = false, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * Parse errors carry code 0, so they never count here.
     */
    val isInvalidCredentials: Boolean
        get() = code == 401

    fun hasUserMessage() = userMessage
}
