/*
 * Sends recorded WAV audio to the Fluent Server's transcribe endpoint and parses the JSON reply
 * into a TranscriptionResult. The multipart builder and the client with the longer read timeout
 * are top-level, so the cloud client reuses both for its own uploads. The session token from
 * SettingsStore goes in a bearer header. The reply status decides the outcome: 401 means the login
 * is no longer valid, and any other failure is a general API error.
 */
package com.evdatra.fluent.api

import com.evdatra.fluent.data.SettingsStore
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The Fluent Server's answer to a transcription. */
data class TranscriptionResult(val text: String)

/** WAV audio as the multipart form field "file", plus any extra text fields. */
internal fun wavForm(audio: ByteArray, vararg fields: Pair<String, String>): MultipartBody =
    MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        /**
         * Extra fields come before the file part, in the order given. The server client passes
         * none, and the cloud client passes the model name.
         */
        fields.forEach { (name, value) -> addFormDataPart(name, value) }
        addFormDataPart("file", "audio.wav", audio.toRequestBody("audio/wav".toMediaType()))
    }.build()

/** Speech recognition needs longer than OkHttp's default 10 s read timeout. */
internal val transcriptionClient: OkHttpClient = OkHttpClient.Builder()
    .readTimeout(120, TimeUnit.SECONDS)
    .build()

/**
 * Client of the Fluent Server, which transcribes for a logged-in user.
 */
class FluentServerApi(private val settings: SettingsStore) {
    private val gson = Gson()

    suspend fun transcribe(audio: ByteArray): TranscriptionResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${settings.fluentServerUrl}/api/transcribe")
            .post(wavForm(audio))
            .addHeader("Authorization", "Bearer ${settings.sessionToken}")
            .build()

        transcriptionClient.newCall(request).execute().use { response ->
            if (response.code == 401) throw AuthExpiredException("登录已过期，请重新登录")
            if (!response.isSuccessful) throw ApiException("转录失败: HTTP ${response.code}")
            // Only the reply's "text" field is mapped; other fields are dropped.
            gson.fromJson(response.body.string(), TranscriptionResult::class.java)
        }
    }
}
