/*
 * Records through the real MainActivity with a faked microphone and checks the uploads, results
 * and clipboard for both engines against a mock server. The microphone source feeds a raw speech
 * file byte for byte. The test can then find exactly those bytes behind the WAV header in the
 * request body. Each test instance starts its own server and closes it afterwards, and settings
 * are edited before the activity starts to point an engine at it.
 */
package com.evdatra.fluent

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evdatra.fluent.data.SettingsStore
import com.evdatra.fluent.ui.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val server = MockWebServer().apply { start() }
    /**
     * Headerless 16-bit samples, which the recorder passes through unchanged as the PCM data.
     */
    private val speech = File("/usr/share/pocketsphinx/test/data/goforward.raw").readBytes()

    @After
    fun stopServer() = server.close()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun clip() = clipboard.primaryClip!!.getItemAt(0).text

    /** Taps record, lets the microphone give the speech, taps stop and waits for the outcome. */
    private fun record(whileTranscribing: MainActivity.() -> Unit = {}): MainActivity {
        val mic = speech.inputStream()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                maxOf(0, mic.read(data, offset, size))
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_record).performClick()
        // Waits until the recorder has consumed every speech byte, so the WAV holds the whole file
        // before stop is tapped.
        while (mic.available() > 0) Thread.sleep(10)
        activity.findViewById<View>(R.id.btn_record).performClick()
        activity.whileTranscribing()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s for a final status starting with ✅ or ❌. It runs main-looper tasks
        // so that the result reaches the views.
        while (activity.text(R.id.tv_status).first() !in "✅❌" && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity
    }

    private fun assertWavUpload(request: RecordedRequest, bearer: String) {
        assertEquals(bearer, request.headers["Authorization"])
        val body = request.body!!
        // The WAV sits inside a multipart body, so its start is found by the RIFF marker. Header
        // offsets 24 and 40 hold the sample rate and the data length.
        val riff = body.indexOf("RIFF".encodeUtf8())
        val header = ByteBuffer.wrap(body.substring(riff, riff + 44).toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("WAVEfmt ", body.substring(riff + 8, riff + 16).utf8())
        assertEquals(listOf(16000, speech.size), listOf(header.getInt(24), header.getInt(40)))
        // The samples after the 44-byte header must equal the input file exactly.
        assertEquals(speech.toByteString(), body.substring(riff + 44, riff + 44 + speech.size))
    }

    private fun loggedInToServer() {
        // The trailing slash is removed because the client appends "/api/transcribe" itself.
        settings.fluentServerUrl = server.url("/").toString().trimEnd('/')
        settings.sessionToken = "tok"
    }

    @Test
    fun fluentServerTranscribes() {
        loggedInToServer()
        val activity = record {
            // No answer is queued yet, so the upload waits; a tap now must not start a recording.
            while (!text(R.id.tv_status).startsWith("⏳ Fluent")) shadowOf(Looper.getMainLooper()).idle()
            findViewById<View>(R.id.btn_record).performClick()
            // The status is unchanged, which shows the tap during transcription was ignored.
            assertEquals("⏳ Fluent Server 转录中…", text(R.id.tv_status))
            server.enqueue(MockResponse(body = """{"text":"go forward ten meters"}"""))
        }
        // The transcript is both displayed and copied to the clipboard.
        assertEquals("go forward ten meters" to "go forward ten meters", activity.text(R.id.tv_result) to clip())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_copy).visibility)
        val request = server.takeRequest()
        assertEquals("/api/transcribe", request.url.encodedPath)
        assertWavUpload(request, "Bearer tok")
    }

    @Test
    fun fluentServerErrors() {
        loggedInToServer()
        server.enqueue(MockResponse(code = 500))
        server.enqueue(MockResponse(code = 401))
        // The first recording gets a 500: the error is shown, but the login is kept.
        assertEquals("❌ 转录失败: HTTP 500", record().text(R.id.tv_status))
        assertTrue(settings.isLoggedIn)
        val activity = record()
        assertTrue(activity.text(R.id.tv_status).startsWith("❌"))
        // The second recording gets a 401: the app logs out, disables recording and hides the user
        // name.
        assertFalse(settings.isLoggedIn || activity.findViewById<View>(R.id.btn_record).isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_user).visibility)
    }

    @Test
    fun cloudTranscribesAndPolishes() {
        settings.engineMode = "cloud"
        // The base URL already ends in /v1, and the client appends each path to it.
        settings.cloudBaseUrl = server.url("/v1").toString()
        settings.cloudApiKey = "sk-1"
        settings.cloudAsrModel = "asr-m"
        settings.cloudLlmModel = "llm-m"
        server.enqueue(MockResponse(body = """{"text":"go forward ten meters"}"""))
        server.enqueue(MockResponse(body = """{"choices":[{"message":{"content":"Go forward ten meters."}}]}"""))
        assertEquals("Go forward ten meters." to "Go forward ten meters.", record().text(R.id.tv_result) to clip())

        val asr = server.takeRequest()
        assertEquals("/v1/audio/transcriptions", asr.url.encodedPath)
        // The ASR model travels as a form field in the multipart body, ahead of the file.
        assertTrue(asr.body!!.utf8().contains("name=\"model\"\r\n\r\nasr-m\r\n"))
        assertWavUpload(asr, "Bearer sk-1")
        val chat = server.takeRequest()
        assertEquals("/v1/chat/completions" to "Bearer sk-1", chat.url.encodedPath to chat.headers["Authorization"])
        val json = chat.body!!.utf8()
        // The chat request names the LLM model and passes the raw transcript as the user message.
        assertTrue(json.contains(""""model":"llm-m"""") && json.contains("""{"role":"user","content":"go forward ten meters"}"""))
    }

    @Test
    fun copyPutsResultOnClipboardUnlessBlank() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val result = activity.findViewById<TextView>(R.id.tv_result)
        result.text = "hello"
        activity.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("hello", clip())
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "before"))
        // Whitespace-only text counts as blank, so copy leaves the earlier clipboard content in
        // place.
        result.text = "  "
        activity.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("before", clip())
    }
}
