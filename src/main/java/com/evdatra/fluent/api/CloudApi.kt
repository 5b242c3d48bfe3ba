/*
 * Turns recorded WAV audio into corrected text with two requests to a configurable cloud endpoint.
 * The audio goes up as a multipart form and comes back as a raw transcript. That transcript is
 * then sent as the user message of a chat request, and the reply's content is returned. Base URL,
 * key and both model names are read from SettingsStore on every call, so edits in settings apply
 * from the next recording. Both requests go through one helper and the shared long-timeout client.
 */
package com.evdatra.fluent.api

import com.evdatra.fluent.data.SettingsStore
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI-style cloud API: speech to text, then an LLM that fixes punctuation and typos.
 */
class CloudApi(private val settings: SettingsStore) {
    companion object {
        /**
         * Sent as the system message, ahead of the transcript, on every chat request.
         */
        const val POLISH_PROMPT = "你是语音转写的校对助手。修正下面文本的标点和错别字，保持原意和语言不变，只输出修正后的文本。"
    }

    private val gson = Gson()

    suspend fun transcribeAndPolish(audio: ByteArray): String = withContext(Dispatchers.IO) {
        // The first reply must hold a string "text" field, which becomes the user message below.
        val text = post("/audio/transcriptions", wavForm(audio, "model" to settings.cloudAsrModel))
            .get("text").asString
        val chat = mapOf(
            "model" to settings.cloudLlmModel,
            "messages" to listOf(
                mapOf("role" to "system", "content" to POLISH_PROMPT),
                mapOf("role" to "user", "content" to text),
            ),
        )
        // Only the first choice's message content is returned; any further choices are ignored.
        post("/chat/completions", gson.toJson(chat).toRequestBody("application/json".toMediaType()))
            .getAsJsonArray("choices")[0].asJsonObject
            .getAsJsonObject("message").get("content").asString
    }

    private fun post(path: String, body: RequestBody): JsonObject {
        val request = Request.Builder()
            .url(settings.cloudBaseUrl + path)
            .post(body)
            .addHeader("Authorization", "Bearer ${settings.cloudApiKey}")
            .build()

        // Any non-2xx status becomes an ApiException carrying the code. A 401 gets no special
        // handling here, unlike in the Fluent Server client.
        transcriptionClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("云端请求失败: HTTP ${response.code}")
            return gson.fromJson(response.body.string(), JsonObject::class.java)
        }
    }
}
