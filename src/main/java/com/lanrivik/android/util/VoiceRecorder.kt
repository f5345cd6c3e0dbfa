package com.lanrivik.android.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * A finished recording and how long it ran.
 */
data class VoiceRecording(
    val file: File,
    val durationMs: Long,
)

/**
 * Records the microphone to an AAC (MPEG-4) file in the cache directory, one recording at a time.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs = 0L

    fun start() {
        check(recorder == null) { "Запись уже идёт" }
        val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (error: Exception) {
            // A recorder that failed to start is released, so a later start() can try again.
            mediaRecorder.release()
            file.delete()
            throw error
        }
        recorder = mediaRecorder
        outputFile = file
        startedAtMs = System.currentTimeMillis()
    }

    /**
     * Stops the recording and hands over its file; the caller deletes the file when done.
     */
    fun stop(): VoiceRecording {
        val mediaRecorder = recorder ?: error("Запись не идёт")
        val file = checkNotNull(outputFile)
        val durationMs = System.currentTimeMillis() - startedAtMs
        try {
            mediaRecorder.stop()
        } finally {
            mediaRecorder.release()
            recorder = null
            outputFile = null
        }
        return VoiceRecording(file = file, durationMs = durationMs)
    }

    /**
     * Stops without reporting errors and deletes the file; does nothing when not recording.
     */
    fun cancel() {
        val mediaRecorder = recorder ?: return
        runCatching { mediaRecorder.stop() }
        mediaRecorder.release()
        outputFile?.delete()
        recorder = null
        outputFile = null
    }
}
