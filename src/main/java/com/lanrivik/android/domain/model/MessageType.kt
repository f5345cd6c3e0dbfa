/*
 * Four message kinds: text, file, voice and system entries.
 */
package com.lanrivik.android.domain.model

enum class MessageType {
    TEXT,
    FILE,
    VOICE,
    SYSTEM,
}
