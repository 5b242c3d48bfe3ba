/*
 * Captures microphone audio on the IO dispatcher into memory and wraps it in a WAV container once
 * capture ends. A volatile flag links the two entry points: record sets it and loops on it, while
 * stop clears it from any thread. The loop notices the change at its next read. Cancelling the
 * calling coroutine also ends the loop, and the AudioRecord is released on every path.
 */
package com.evdatra.fluent.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Records 16 kHz mono PCM16 from the microphone until [stop] is called and returns it as a WAV.
 */
class AudioRecorder {
    companion object {
        const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }

    @Volatile
    private var recording = false

    /** The caller checks RECORD_AUDIO before it starts a recording. */
    @SuppressLint("MissingPermission")
    suspend fun record(): ByteArray {
        // Set before switching threads, so a stop() that comes right after still ends this capture.
        recording = true
        return withContext(Dispatchers.IO) {
            // This is the minimum buffer size for this format. AudioRecord gets twice that
            // internally, while each read fills at most one minimum-sized chunk.
            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize * 2)
            val pcm = ByteArrayOutputStream()
            val buffer = ByteArray(bufferSize)
            try {
                audioRecord.startRecording()
                while (recording && isActive) {
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    // Reads that return zero or a negative error code add nothing; only positive
                    // counts are appended.
                    if (read > 0) pcm.write(buffer, 0, read)
                }
                audioRecord.stop()
            } finally {
                // Cleared in finally so that a failed start or a cancellation also leaves the flag
                // false.
                recording = false
                audioRecord.release()
            }
            // Runs after release, so building the WAV never holds the microphone.
            toWav(pcm.toByteArray())
        }
    }

    fun stop() {
        recording = false
    }

    /** A 44-byte RIFF header followed by the PCM data. */
    private fun toWav(pcm: ByteArray): ByteArray {
        // Bytes per second: 16000 samples times 2 bytes for one 16-bit channel, which gives 32000.
        val byteRate = SAMPLE_RATE * 2
        // The header holds the RIFF size (36 plus the data length), then a 16-byte format chunk
        // with PCM format 1, one channel, the sample rate, the byte rate, block align 2 and 16
        // bits, then the data length and the samples. One second of audio gives 32000 data bytes
        // and a 32044-byte file.
        return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(byteRate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size).put(pcm)
            .array()
    }
}
