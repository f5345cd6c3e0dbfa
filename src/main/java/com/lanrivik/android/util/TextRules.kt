package com.lanrivik.android.util

/** Longest username and display name the app accepts. */
private const val MAX_NAME_LENGTH = 48

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
private val OTP_REGEX = Regex("^\\d{4,8}$")
private val USERNAME_REGEX = Regex("^[a-z0-9_]{4,$MAX_NAME_LENGTH}$")

/**
 * Trims, drops one leading @ and lowercases, so " @Alice " becomes "alice".
 */
fun String.normalizeUsername(): String = trim().removePrefix("@").lowercase()

fun String.normalizeEmail(): String = trim().lowercase()

fun String.isValidEmail(): Boolean = EMAIL_REGEX.matches(this)

/**
 * 4 to 8 digits and nothing else.
 */
fun String.isValidOtp(): Boolean = OTP_REGEX.matches(this)

/**
 * 4 to 48 characters of a-z, 0-9 and _.
 */
fun String.isValidUsername(): Boolean = USERNAME_REGEX.matches(this)

/**
 * 1 to 48 characters after trimming.
 */
fun String.isValidDisplayName(): Boolean = trim().length in 1..MAX_NAME_LENGTH

fun String.isUsernameTooLong(): Boolean = length > MAX_NAME_LENGTH

fun String.isDisplayNameTooLong(): Boolean = trim().length > MAX_NAME_LENGTH
