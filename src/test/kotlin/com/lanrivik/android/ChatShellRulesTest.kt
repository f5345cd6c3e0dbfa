/*
 * Checks the pure rules behind the chat shell on the plain JVM, without Robolectric: input
 * validation, parsing of member and search text, chat labels and quick contacts.
 */
package com.lanrivik.android

import com.lanrivik.android.domain.model.ChatSummary
import com.lanrivik.android.domain.model.ChatType
import com.lanrivik.android.domain.model.MessagePreview
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.ui.buildGroupQuickContacts
import com.lanrivik.android.ui.chatListSubtitle
import com.lanrivik.android.ui.chatListTitle
import com.lanrivik.android.ui.directPeer
import com.lanrivik.android.ui.parseMemberUsernames
import com.lanrivik.android.ui.themeToggleLabel
import com.lanrivik.android.ui.toggleMemberUsername
import com.lanrivik.android.ui.usernameSearchTerm
import com.lanrivik.android.util.isDisplayNameTooLong
import com.lanrivik.android.util.isValidDisplayName
import com.lanrivik.android.util.isValidEmail
import com.lanrivik.android.util.isValidOtp
import com.lanrivik.android.util.isValidUsername
import com.lanrivik.android.util.normalizeEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatShellRulesTest {
    private val me = Profile("me", "me@x.io", "me_user", "Я")
    private val ann = Profile("a", "a@x.io", "ann", "Анна")
    private val bob = Profile("b", "b@x.io", "bob", "")

    /**
     * Every chat has the same creation time; only its last message time, given as at, differs.
     */
    private fun chat(id: String, type: ChatType, members: List<Profile>, at: String, title: String? = null) =
        ChatSummary(id, type, title, members, "2026-01-01T00:00:00Z", MessagePreview("x", at))

    @Test
    fun inputRules() {
        assertTrue("a.b@c.de".isValidEmail())
        assertFalse("a.b@c".isValidEmail())
        assertEquals("a@b.io", "  A@B.io ".normalizeEmail())
        // Codes of four to eight digits pass; three or nine digits fail, and so does any letter.
        assertTrue("1234".isValidOtp() && "12345678".isValidOtp())
        assertFalse("123".isValidOtp() || "123456789".isValidOtp() || "12a4".isValidOtp())
        assertTrue("ab_1".isValidUsername() && "a".repeat(48).isValidUsername())
        // Usernames need four to 48 characters, and an upper-case letter makes one fail.
        assertFalse("abc".isValidUsername() || "Abcd".isValidUsername() || "a".repeat(49).isValidUsername())
        assertTrue(" Анна ".isValidDisplayName())
        assertFalse("   ".isValidDisplayName())
        // A display name of 49 characters is already too long.
        assertTrue("x".repeat(49).isDisplayNameTooLong())
    }

    @Test
    fun memberInputAndSearchTerm() {
        // Commas, semicolons and whitespace all separate names; "@" and case are dropped, and
        // repeats are kept once in first-seen order.
        assertEquals(listOf("ann", "bob"), parseMemberUsernames(" @Ann, bob;ann\n"))
        // Removal matches whatever the "@" and case; adding normalizes both names to "@name"
        // joined by a space.
        assertEquals("@ann", toggleMemberUsername("@ann @bob", "@BOB"))
        assertEquals("@ann @bob", toggleMemberUsername("ann", "bob"))
        assertEquals("ann", usernameSearchTerm("  @Ann"))
        // Without a leading "@" the search term is empty.
        assertEquals("", usernameSearchTerm("ann"))
    }

    @Test
    fun chatLabelsAndQuickContacts() {
        val direct = chat("d", ChatType.DIRECT, listOf(me, bob), "2026-02-01T00:00:00Z")
        val group = chat("g", ChatType.GROUP, listOf(me, ann, bob), "2026-03-01T00:00:00Z", title = null)
        assertEquals("@bob", chatListTitle(direct, me.id))
        assertEquals("@bob", chatListSubtitle(direct, me.id))
        assertEquals("Группа", chatListTitle(group, me.id))
        // The group subtitle counts every member, me included.
        assertEquals("3 участников", chatListSubtitle(group, me.id))
        assertEquals(bob, directPeer(direct, me.id))
        assertNull(directPeer(group, me.id))
        // The newest chat's members come first, each once, never me.
        assertEquals(listOf(ann, bob), buildGroupQuickContacts(listOf(direct, group), me.id))
        // With the dark theme on, the toggle offers the light one.
        assertEquals("Светлая тема", themeToggleLabel(true))
    }
}
