/*
 * Exception pairing an HTTP status code with a message readable by users.
 */
package com.belmezo.feessms

/**
 * Api throws it for redirects, statuses of 400 and up, and non-JSON replies.
 */
class ApiError(val code: Int, message: String) : Exception(message)
