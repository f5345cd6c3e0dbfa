// Stand-in for the org.webrtc Android library (io.github.webrtc-sdk / Google WebRTC AAR). Its native
// media engine cannot load on the JVM, so the app builds and runs against this plain stand-in. It
// keeps the real names and shapes but holds only the members the app uses. Nothing is sent on the
// network: descriptions and candidates are text, and the state follows what was set and added.
package org.webrtc

import java.util.concurrent.Executors
import kotlin.random.Random

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /** Callbacks of one connection; like the real library they come on its signaling thread. */
    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    class IceServer private constructor(val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer(): IceServer = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)

    // The real library's signaling thread: every observer and SdpObserver callback runs here.
    private val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
    private val localTracks = mutableListOf<MediaStreamTrack>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)

    @Volatile
    private var state = PeerConnectionState.NEW
    @Volatile
    private var localDescription: SessionDescription? = null
    @Volatile
    var remoteDescription: SessionDescription? = null
        private set
    private var remoteCandidates = 0

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        localTracks += track
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val kinds = localTracks.map { it.kind() }.toMutableSet()
        constraints.mandatory.filter { it.value == "true" }.forEach {
            if (it.key == "OfferToReceiveAudio") kinds += "audio"
            if (it.key == "OfferToReceiveVideo") kinds += "video"
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(kinds.sortedBy { it != "audio" }, "actpass")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.")
        } else {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(offer), "active")))
        }
    }

    /**
     * Unlike the real library, the description is not checked against the signaling state and
     * onSetFailure is never called. One loopback host candidate with a random port is reported at
     * once for each m-line. No signaling, ICE or gathering state callbacks follow.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        localDescription = sdp
        observer.onSetSuccess()
        // Host candidates only, one for each m-line, gathered after the description is set.
        mediaKinds(sdp).forEachIndexed { index, _ ->
            val port = Random.nextInt(40_000, 60_000)
            val candidate = "candidate:${index + 1} 1 udp 2122260223 127.0.0.1 $port typ host generation 0"
            this.observer.onIceCandidate(IceCandidate(index.toString(), index, candidate))
        }
        updateState()
    }

    /**
     * Each set reports onTrack for every m-line, whatever its direction and even if the same media
     * was reported before.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        remoteDescription = sdp
        observer.onSetSuccess()
        mediaKinds(sdp).forEach { kind ->
            val track = if (kind == "video") VideoTrack("remote-video") else AudioTrack("remote-audio")
            this.observer.onTrack(RtpTransceiver(RtpReceiver(track)))
        }
        updateState()
    }

    /** Like the real call: false when there is no remote description yet or the connection is closed. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || state == PeerConnectionState.CLOSED) return false
        post {
            remoteCandidates++
            updateState()
        }
        return true
    }

    /** Closes the connection. As in the real library, closing reports no state change. */
    fun close() {
        state = PeerConnectionState.CLOSED
    }

    fun dispose() {
        close()
        signalingThread.shutdown()
    }

    private fun updateState() {
        if (localDescription == null || remoteDescription == null) return
        // Here one added remote candidate after both descriptions counts as connected. The real
        // library only connects after its connectivity checks and DTLS handshake succeed.
        val next = if (remoteCandidates > 0) PeerConnectionState.CONNECTED else PeerConnectionState.CONNECTING
        if (next.ordinal > state.ordinal) {
            state = next
            observer.onConnectionChange(next)
        }
    }

    private fun post(task: () -> Unit) {
        runCatching { signalingThread.execute { if (state != PeerConnectionState.CLOSED) task() } }
    }

    private fun mediaKinds(sdp: SessionDescription): List<String> =
        sdp.description.lineSequence().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }.toList()

    private fun sdp(kinds: List<String>, setup: String): String = buildString {
        val mids = kinds.indices.joinToString(" ")
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE $mids\r\n")
        kinds.forEachIndexed { mid, kind ->
            val payload = if (kind == "audio") 111 else 96
            val direction = if (localTracks.any { it.kind() == kind }) "sendrecv" else "recvonly"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF $payload\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:${sessionId.toString(36).take(4)}\r\na=setup:$setup\r\na=mid:$mid\r\na=$direction\r\n")
            append(if (kind == "audio") "a=rtpmap:111 opus/48000/2\r\n" else "a=rtpmap:96 VP8/90000\r\n")
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK,
        ;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField
    val mandatory: MutableList<KeyValuePair> = mutableListOf()
}
