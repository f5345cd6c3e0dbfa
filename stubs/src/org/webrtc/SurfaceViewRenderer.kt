// Stand-in for the org.webrtc Android library: EGL, the camera capturer and the renderer view. The
// real ones drive OpenGL and the camera through the native engine, which cannot run on the JVM.
// Here the camera enumerator reports a back ("0") and a front ("1") camera, the capturer only tells
// its observer that it started and stopped, and the renderer is a plain SurfaceView.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

interface EglBase {
    val eglBaseContext: Context

    fun release()

    interface Context

    companion object {
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}

            override fun release() {}
        }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf("0", "1")

    fun isFrontFacing(deviceName: String): Boolean = deviceName == "1"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            private var observer: CapturerObserver? = null

            override fun initialize(
                surfaceTextureHelper: SurfaceTextureHelper,
                applicationContext: Context,
                capturerObserver: CapturerObserver,
            ) {
                observer = capturerObserver
            }

            override fun startCapture(width: Int, height: Int, framerate: Int) {
                observer?.onCapturerStarted(true)
            }

            override fun stopCapture() {
                observer?.onCapturerStopped()
            }

            override fun dispose() {
                observer = null
            }
        }
}

/** Callbacks about the first frame and frame size; the app passes none. */
class RendererCommon private constructor() {
    interface RendererEvents
}

open class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SurfaceView(context, attrs), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setMirror(mirror: Boolean) {}

    fun release() {}

    override fun onFrame(frame: VideoFrame) {}
}
