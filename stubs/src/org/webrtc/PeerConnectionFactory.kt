// Stand-in for the org.webrtc Android library: the factory and its codec factories. The real
// factory loads the native WebRTC engine, which cannot run on the JVM; this one hands out the
// stand-in connection, sources and tracks.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(encoderFactory: VideoEncoderFactory): Builder = this

        fun setVideoDecoderFactory(decoderFactory: VideoDecoderFactory): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    /**
     * The configuration and its ICE servers are ignored, and a connection is always returned. The
     * real factory uses the servers for gathering and can return null on failure.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id)

    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory
