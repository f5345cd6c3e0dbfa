/*
 * Lists the two media kinds a call can use: audio or video.
 */
package com.lanrivik.android.domain.model

enum class CallMode { AUDIO, VIDEO }
