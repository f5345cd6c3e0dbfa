/*
 * Profile lookup and editing contract where reads may return null and writes return a Profile.
 */
package com.lanrivik.android.domain.repository

import com.lanrivik.android.domain.model.Profile

interface ProfileRepository {
    suspend fun getMe(): Profile?
    suspend fun upsertProfile(email: String, username: String, displayName: String, avatarUrl: String?): Profile
    /**
     * An exact username match gives one nullable Profile, unlike the list-returning search below.
     */
    suspend fun getProfileByUsername(username: String): Profile?
    suspend fun searchProfilesByUsername(term: String): List<Profile>
    suspend fun updateAvatar(avatarUrl: String): Profile
}
