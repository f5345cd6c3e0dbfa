/*
 * Reads and writes the signed-in user's rows in the Supabase "profiles" table. Each read fetches
 * the whole table and filters it in memory, comparing usernames after normalizeUsername on both
 * sides. Writes upsert a payload keyed by the session user id, then read the row back through
 * getMe. Every method except getProfileByUsername needs a session and throws without one.
 */
package com.lanrivik.android.data.repository

import com.lanrivik.android.data.model.ProfileDto
import com.lanrivik.android.data.model.ProfileUpsertDto
import com.lanrivik.android.data.model.toDomain
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.domain.repository.ProfileRepository
import com.lanrivik.android.util.normalizeUsername
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import java.time.Instant

class SupabaseProfileRepository(
    private val supabase: SupabaseClient
) : ProfileRepository {

    override suspend fun getMe(): Profile? {
        val userId = requireUserId()
        // Returns null when no row's id matches the session user id.
        return supabase.from("profiles").select().decodeList<ProfileDto>().firstOrNull { it.id == userId }?.toDomain()
    }

    override suspend fun getProfileByUsername(username: String): Profile? {
        val normalized = username.normalizeUsername()
        // A term that is blank after normalizing returns null without a network call.
        if (normalized.isBlank()) return null
        return supabase.from("profiles")
            .select()
            .decodeList<ProfileDto>()
            .asSequence()
            .map { it.toDomain() }
            .firstOrNull { profile ->
                profile.isActive && profile.username.normalizeUsername() == normalized
            }
    }

    override suspend fun searchProfilesByUsername(term: String): List<Profile> {
        val normalized = term.normalizeUsername()
        if (normalized.isBlank()) return emptyList()
        val userId = requireUserId()
        // Skips inactive profiles and the caller's own profile, then keeps prefix matches. For
        // example, with 30 matches, only the first 20 sorted by normalized username are returned.
        return supabase.from("profiles")
            .select()
            .decodeList<ProfileDto>()
            .asSequence()
            .map { it.toDomain() }
            .filter { it.isActive }
            .filter { it.id != userId }
            .filter { it.username.normalizeUsername().startsWith(normalized) }
            .sortedBy { it.username.normalizeUsername() }
            .take(20)
            .toList()
    }

    override suspend fun upsertProfile(email: String, username: String, displayName: String, avatarUrl: String?): Profile {
        val userId = requireUserId()
        // The arguments are positional, so their order must follow ProfileUpsertDto's constructor.
        // The profile is always marked active and stamped with the current ISO-8601 instant.
        val payload = ProfileUpsertDto(
            userId,
            email,
            displayName,
            username,
            avatarUrl,
            true,
            Instant.now().toString()
        )
        supabase.from("profiles").upsert(payload)
        // Reads the row back so the caller gets the stored values.
        return getMe() ?: throw IllegalArgumentException("Profile is missing after upsert")
    }

    override suspend fun updateAvatar(avatarUrl: String): Profile {
        // Carries over the current email, username and display name, so only the avatar changes.
        val current = getMe() ?: throw IllegalArgumentException("Profile not found")
        return upsertProfile(
            email = current.email,
            username = current.username,
            displayName = current.displayName,
            avatarUrl = avatarUrl
        )
    }

    private suspend fun requireUserId(): String {
        return supabase.auth.currentSessionOrNull()?.user?.id
            ?: throw IllegalStateException("User is not authenticated")
    }
}
