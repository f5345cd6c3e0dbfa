/*
 * Drives one WebRTC call, and startLocalMedia must run first because it builds the factory, the
 * connection and the tracks that every other method needs. The caller then runs createOffer
 * followed by setRemoteAnswer, while the callee runs createAnswer. Remote candidates are buffered
 * until a remote description exists. Renderers can be attached before or after the tracks they
 * show, and each side hooks up the sink it finds. The disposed flag is shared with the observer
 * callbacks, and dispose tears resources down so that each one is freed before the EGL context it
 * was built on.
 */
package com.lanrivik.android.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanrivik.android.domain.model.CallMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The media side of one call on the org.webrtc API: one PeerConnection, the microphone track and,
 * for video calls, a front camera track. Descriptions travel as `{"type","sdp"}` and candidates as
 * `{"sdpMid","sdpMLineIndex","candidate"}` JSON objects, ready to be put into call signals.
 *
 * Public methods are called on the main thread. The library calls back on its own thread: local
 * candidates go to [onIceCandidate] in a coroutine of the engine's scope, state changes go to
 * [onConnectionState] on the main thread. Nothing is delivered after [dispose].
 */
class WebRtcCallEngine(private val context: Context) {
    /**
     * Candidate gathering begins once a local description is set, so this should be assigned
     * before createOffer or createAnswer. Candidates emitted while the default no-op is in place
     * are lost.
     */
    var onIceCandidate: suspend (JsonObject) -> Unit = {}
    /**
     * Always invoked on the main thread, because the observer posts it through mainHandler.
     */
    var onConnectionState: (PeerConnection.PeerConnectionState) -> Unit = {}

    /**
     * Cancelled in dispose, so no pending candidate send outlives the engine. SupervisorJob keeps
     * one failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var disposed = false
    /**
     * Created lazily by egl(). It is shared by the codec factories, the capture helper and both
     * renderers, and it is released last.
     */
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    /**
     * Kept so that a remote renderer attached after onTrack can still add itself as a sink.
     */
    private var remoteVideoTrack: VideoTrack? = null
    /**
     * Attachment order does not matter: startLocalMedia adds this renderer to a new track, and
     * attachLocalRenderer adds itself to an existing one.
     */
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    // Candidates that arrive before the remote description are held until it is set.
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            if (disposed) return
            // A candidate with sdpMid "0" and index 0 becomes
            // {"sdpMid":"0","sdpMLineIndex":0,"candidate":<sdp line>}, which is the shape
            // addRemoteIceCandidate parses back.
            val json = buildJsonObject {
                put("sdpMid", candidate.sdpMid)
                put("sdpMLineIndex", candidate.sdpMLineIndex)
                put("candidate", candidate.sdp)
            }
            // A failed send loses this one candidate; it must not crash the app.
            scope.launch { runCatching { onIceCandidate(json) } }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // disposed is checked when the post runs, not when the change occurs, so a state
            // posted just before dispose is dropped.
            mainHandler.post { if (!disposed) onConnectionState(newState) }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Only remote video tracks need a sink, so a remote audio track returns here.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            // The track is stored and bound on the main thread, the same thread where
            // attachRemoteRenderer reads remoteVideoTrack and sets remoteRenderer.
            mainHandler.post {
                if (disposed) return@post
                remoteVideoTrack = track
                remoteRenderer?.let(track::addSink)
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /** Creates the connection and the local tracks: audio always, the camera for [CallMode.VIDEO]. */
    fun startLocalMedia(mode: CallMode) {
        check(!disposed) { "Звонок уже завершён" }
        // Initialisation uses the application context, so the library keeps no reference to an
        // activity.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions(),
        )
        val eglContext = egl().eglBaseContext
        // The encoder factory's two flags enable the Intel VP8 encoder and H.264 High Profile.
        // Both codec factories share the renderers' EGL context.
        val factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
        // Stored before the connection is created, so dispose still frees the factory if a later
        // step throws.
        this.factory = factory
        // The only ICE server configured is one STUN server.
        val iceServers = listOf(PeerConnection.IceServer.builder(STUN_URL).createIceServer())
        // createPeerConnection returns null on failure, and that becomes an IllegalStateException
        // carrying the message shown.
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), observer)
            ?: error("Не удалось подготовить соединение")
        peerConnection = connection

        val audioSource = factory.createAudioSource(MediaConstraints())
        this.audioSource = audioSource
        val audioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource)
        this.audioTrack = audioTrack
        // Audio and video are added under one stream id, so the peer receives them as a single
        // stream.
        connection.addTrack(audioTrack, listOf(STREAM_ID))

        if (mode == CallMode.VIDEO) {
            // Throws after the audio track is already on the connection. dispose still releases
            // everything created so far.
            val capturer = createFrontCameraCapturer() ?: error("Камера недоступна")
            videoCapturer = capturer
            val helper = SurfaceTextureHelper.create(CAPTURE_THREAD, eglContext)
            surfaceTextureHelper = helper
            // The false argument marks the source as not a screencast.
            val videoSource = factory.createVideoSource(false)
            this.videoSource = videoSource
            capturer.initialize(helper, context.applicationContext, videoSource.capturerObserver)
            // Requests 1280x720 at 30 frames per second from the chosen camera.
            capturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS)
            val videoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource)
            localVideoTrack = videoTrack
            // If attachLocalRenderer ran earlier, the preview starts showing frames here.
            localRenderer?.let(videoTrack::addSink)
            connection.addTrack(videoTrack, listOf(STREAM_ID))
        }
    }

    /** Creates the offer, sets it as the local description and returns it. */
    suspend fun createOffer(mode: CallMode): JsonObject {
        val connection = requireConnection()
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // AUDIO yields "false" here, so the offer asks to receive audio only. VIDEO yields
            // "true".
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", (mode == CallMode.VIDEO).toString()))
        }
        // Creating and setting a description are separate asynchronous steps, and each one
        // suspends until its SdpObserver reports back.
        val offer = awaitCreate { connection.createOffer(it, constraints) }
        awaitSet { connection.setLocalDescription(it, offer) }
        return offer.toJson()
    }

    /** Applies the peer's offer, then creates, sets and returns the answer. */
    suspend fun createAnswer(offer: JsonObject): JsonObject {
        val connection = requireConnection()
        // The remote offer must be applied before buffered candidates can be added and before an
        // answer can be generated.
        awaitSet { connection.setRemoteDescription(it, offer.toSessionDescription()) }
        flushPendingCandidates(connection)
        val answer = awaitCreate { connection.createAnswer(it, MediaConstraints()) }
        awaitSet { connection.setLocalDescription(it, answer) }
        return answer.toJson()
    }

    /**
     * Caller side: after createOffer, this applies the peer's answer and then adds any candidates
     * that arrived early.
     */
    suspend fun setRemoteAnswer(answer: JsonObject) {
        val connection = requireConnection()
        awaitSet { connection.setRemoteDescription(it, answer.toSessionDescription()) }
        flushPendingCandidates(connection)
    }

    /**
     * A JSON object without candidate returns without effect. A missing sdpMLineIndex becomes 0,
     * and a missing sdpMid stays null.
     */
    fun addRemoteIceCandidate(candidate: JsonObject) {
        val iceCandidate = IceCandidate(
            candidate["sdpMid"]?.jsonPrimitive?.contentOrNull,
            candidate["sdpMLineIndex"]?.jsonPrimitive?.int ?: 0,
            candidate["candidate"]?.jsonPrimitive?.contentOrNull ?: return,
        )
        val connection = peerConnection
        // This also buffers while peerConnection is null, before startLocalMedia. The buffer is
        // drained by createAnswer or setRemoteAnswer.
        if (connection?.remoteDescription == null) {
            pendingRemoteCandidates += iceCandidate
        } else {
            connection.addIceCandidate(iceCandidate)
        }
    }

    fun setMute(muted: Boolean) {
        // The track stays on the connection and is only disabled, so muting needs no new offer.
        audioTrack?.setEnabled(!muted)
    }

    fun setVideoEnabled(enabled: Boolean) {
        // Has no effect on audio calls, where localVideoTrack is null.
        localVideoTrack?.setEnabled(enabled)
    }

    fun attachLocalRenderer(renderer: SurfaceViewRenderer) {
        if (disposed) return
        // The local preview is mirrored and the remote view is not. Both use the shared EGL
        // context.
        renderer.init(egl().eglBaseContext, null)
        renderer.setMirror(true)
        localRenderer = renderer
        localVideoTrack?.addSink(renderer)
    }

    fun attachRemoteRenderer(renderer: SurfaceViewRenderer) {
        if (disposed) return
        renderer.init(egl().eglBaseContext, null)
        renderer.setMirror(false)
        remoteRenderer = renderer
        remoteVideoTrack?.addSink(renderer)
    }

    /** Releases the connection, camera, renderers and factory. Safe to call more than once. */
    fun dispose() {
        // disposed is set before teardown starts, so callbacks that race with dispose see it and
        // drop their work. Cancelling the scope stops pending candidate sends.
        if (disposed) return
        disposed = true
        scope.cancel()
        peerConnection?.dispose()
        peerConnection = null
        audioSource?.dispose()
        audioSource = null
        audioTrack = null
        // stopCapture may throw. It is wrapped so the rest of the teardown still runs.
        runCatching { videoCapturer?.stopCapture() }
        videoCapturer?.dispose()
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localVideoTrack = null
        remoteVideoTrack = null
        // Renderers are released before the factory and the EGL context they were initialised
        // with.
        localRenderer?.release()
        localRenderer = null
        remoteRenderer?.release()
        remoteRenderer = null
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
        // The buffered candidates belonged to this call only and are discarded.
        pendingRemoteCandidates.clear()
    }

    private fun egl(): EglBase = eglBase ?: EglBase.create().also { eglBase = it }

    private fun requireConnection(): PeerConnection = peerConnection ?: error("Соединение не подготовлено")

    private fun flushPendingCandidates(connection: PeerConnection) {
        pendingRemoteCandidates.forEach { connection.addIceCandidate(it) }
        pendingRemoteCandidates.clear()
    }

    /**
     * Prefers a front-facing camera and falls back to the first listed device. A device with only
     * a back camera gets that camera; a device with none returns null.
     */
    private fun createFrontCameraCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        return enumerator.createCapturer(name, null)
    }

    /**
     * Resumes only on the create callbacks. The set callbacks are ignored because this observer
     * serves createOffer and createAnswer.
     */
    private suspend fun awaitCreate(create: (SdpObserver) -> Unit): SessionDescription =
        suspendCancellableCoroutine { continuation ->
            create(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription) = continuation.resume(description)
                    override fun onSetSuccess() = Unit
                    override fun onCreateFailure(error: String?) =
                        continuation.resumeWithException(IllegalStateException(error ?: "SDP creation failed"))
                    override fun onSetFailure(error: String?) = Unit
                },
            )
        }

    /**
     * Resumes only on the set callbacks, for setLocalDescription and setRemoteDescription.
     */
    private suspend fun awaitSet(set: (SdpObserver) -> Unit): Unit =
        suspendCancellableCoroutine { continuation ->
            set(
                object : SdpObserver {
                    override fun onCreateSuccess(description: SessionDescription) = Unit
                    override fun onSetSuccess() = continuation.resume(Unit)
                    override fun onCreateFailure(error: String?) = Unit
                    override fun onSetFailure(error: String?) =
                        continuation.resumeWithException(IllegalStateException(error ?: "SDP apply failed"))
                },
            )
        }

    private fun SessionDescription.toJson(): JsonObject = buildJsonObject {
        // canonicalForm gives the lower-case type, so OFFER becomes "offer", which
        // fromCanonicalForm parses back.
        put("type", type.canonicalForm())
        put("sdp", description)
    }

    /**
     * Throws if type or sdp is missing, or if type is not a known canonical form.
     */
    private fun JsonObject.toSessionDescription(): SessionDescription = SessionDescription(
        SessionDescription.Type.fromCanonicalForm(
            this["type"]?.jsonPrimitive?.contentOrNull ?: error("SDP type missing"),
        ),
        this["sdp"]?.jsonPrimitive?.contentOrNull ?: error("SDP missing"),
    )

    private companion object {
        const val STUN_URL = "stun:stun.l.google.com:19302"
        const val STREAM_ID = "lanrivik-call"
        const val AUDIO_TRACK_ID = "audio0"
        const val VIDEO_TRACK_ID = "video0"
        const val CAPTURE_THREAD = "CaptureThread"
        const val VIDEO_WIDTH = 1280
        const val VIDEO_HEIGHT = 720
        const val VIDEO_FPS = 30
    }
}
