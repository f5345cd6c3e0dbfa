/*
 * Names four authentication stages, declared from REQUEST_OTP through READY.
 */
package com.lanrivik.android.ui

enum class AuthStage {
    REQUEST_OTP,
    VERIFY_OTP,
    PROFILE_SETUP,
    READY,
}
