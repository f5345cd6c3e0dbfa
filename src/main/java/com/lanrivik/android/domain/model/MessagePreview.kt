/*
 * Pairs a display label with its creation time, both kept as Strings.
 */
package com.lanrivik.android.domain.model

data class MessagePreview(
    val label: String,
    val createdAt: String,
)
