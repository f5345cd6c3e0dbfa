/*
 * Subclasses IllegalStateException, so handlers for that type also catch it.
 */
package com.lanrivik.android.domain.repository

class AuthActionRequiredException(message: String) : IllegalStateException(message)
