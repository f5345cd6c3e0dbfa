/*
 * Distinguishes one-to-one direct chats from multi-member group chats.
 */
package com.lanrivik.android.domain.model

enum class ChatType {
    DIRECT,
    GROUP,
}
