// Stand-in for the org.webrtc Android library: tracks, sources, senders and receivers. The real
// classes wrap native objects that cannot load on the JVM; these hold only what the app uses.
package org.webrtc

open class MediaStreamTrack internal constructor(id: String, private val kind: String) {
    @Volatile
    private var enabled = true

    fun kind(): String = kind

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }
}

/** Receives video frames; the stand-in never produces any. */
interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame internal constructor()

/** Told by a capturer when it starts and stops. */
interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
    }
}

class RtpSender internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

/** Named by PeerConnection.Observer; the app gets no streams from the stand-in. */
class MediaStream internal constructor()

/** Named by PeerConnection.Observer; the app opens no data channels. */
class DataChannel internal constructor()
