/*
 * Records speech, sends it to the transcription engine named in settings, then shows the text and
 * copies it to the clipboard; it also handles login through a browser deep link or a QR screen.
 * onCreate builds one SettingsStore and passes it to the auth manager and both API clients, wires
 * the buttons, and then processes any deep link that launched the activity. The record button
 * switches between startRecording, which runs recording and transcription in one coroutine, and
 * stopRecording. updateAuthUI rebuilds the login and record-button state from settings on create,
 * on resume, after a login callback and when auth expires.
 */
package com.evdatra.fluent.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evdatra.fluent.R
import com.evdatra.fluent.api.AuthExpiredException
import com.evdatra.fluent.api.AuthManager
import com.evdatra.fluent.api.CloudApi
import com.evdatra.fluent.api.FluentServerApi
import com.evdatra.fluent.audio.AudioRecorder
import com.evdatra.fluent.data.SettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * One instance is shared by AuthManager, FluentServerApi and CloudApi, so all of them work
     * against the same stored state.
     */
    private lateinit var settings: SettingsStore
    private lateinit var authManager: AuthManager
    private lateinit var fluentApi: FluentServerApi
    private lateinit var cloudApi: CloudApi
    private lateinit var recorder: AudioRecorder

    private lateinit var btnRecord: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvUser: TextView
    private lateinit var btnLogin: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var btnCopy: Button
    private lateinit var btnQrLogin: Button

    /**
     * Decides what a tap on the record button does; stopRecording and the coroutine's finally
     * block both reset it.
     */
    private var isRecording = false
    /**
     * Holds the coroutine that records and transcribes, so startRecording can ignore taps while it
     * is still active.
     */
    private var recordingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        settings = SettingsStore(this)
        authManager = AuthManager(settings)
        fluentApi = FluentServerApi(settings)
        cloudApi = CloudApi(settings)
        recorder = AudioRecorder()

        btnRecord = findViewById(R.id.btn_record)
        tvStatus = findViewById(R.id.tv_status)
        tvResult = findViewById(R.id.tv_result)
        tvUser = findViewById(R.id.tv_user)
        btnLogin = findViewById(R.id.btn_login)
        btnSettings = findViewById(R.id.btn_settings)
        btnCopy = findViewById(R.id.btn_copy)
        btnQrLogin = findViewById(R.id.btn_qr_login)

        btnRecord.setOnClickListener {
            if (isRecording) stopRecording() else startRecording()
        }

        btnLogin.setOnClickListener {
            // When logged out, the login URL opens in a browser, and the result returns later
            // through handleIntent.
            if (settings.isLoggedIn) {
                authManager.logout()
                updateAuthUI()
            } else {
                val url = authManager.buildLoginUrl()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
        }

        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnQrLogin.setOnClickListener {
            startActivity(Intent(this, QrLoginActivity::class.java))
        }

        btnCopy.setOnClickListener {
            val text = tvResult.text.toString()
            if (text.isNotBlank()) {
                val clip = ClipData.newPlainText("Fluent", text)
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
                Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
            }
        }

        // 处理 deep link 回调
        handleIntent(intent)

        // 请求录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // No permission-result callback exists here, so startRecording checks the permission
            // again on every tap.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 100)
        }

        updateAuthUI()
    }

    /**
     * Handles a callback URI delivered to an instance that is already running, the same way
     * onCreate does.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.data?.let { uri ->
            if (uri.scheme == "fluent" && uri.host == "auth") {
                if (authManager.handleCallback(uri)) {
                    Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show()
                    updateAuthUI()
                } else {
                    Toast.makeText(this, "登录校验失败，请重新登录", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateAuthUI() {
        if (settings.isLoggedIn) {
            tvUser.text = "👤 ${settings.userName}"
            tvUser.visibility = View.VISIBLE
            btnLogin.text = "退出登录"
            btnRecord.isEnabled = true
            btnQrLogin.visibility = View.GONE
        } else {
            tvUser.visibility = View.GONE
            btnLogin.text = "登录"
            // When logged out, only the fluent-server engine blocks recording; for example, mode
            // "cloud" keeps the button enabled.
            btnRecord.isEnabled = settings.engineMode != "fluent-server"
            btnQrLogin.visibility = View.VISIBLE
        }
    }

    private fun startRecording() {
        // A tap while the previous recording is still being transcribed is ignored.
        if (recordingJob?.isActive == true) return
        // The permission is checked again because the request made in onCreate may have been
        // denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 100)
            return
        }

        isRecording = true
        btnRecord.text = "⏹ 停止"
        btnRecord.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        tvStatus.text = "🎙️ 录音中…"
        tvResult.text = ""
        btnCopy.visibility = View.GONE

        recordingJob = lifecycleScope.launch {
            try {
                // stopRecording does not cancel this job, so after record() returns, the coroutine
                // goes on into transcription.
                val wavData = recorder.record()
                tvStatus.text = "⏳ 正在转录…"

                // 转录
                val text = transcribe(wavData)
                tvResult.text = text
                tvStatus.text = "✅ 完成"
                btnCopy.visibility = View.VISIBLE

                // 自动复制
                val clip = ClipData.newPlainText("Fluent", text)
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)

            } catch (e: AuthExpiredException) {
                // This catch comes before the generic one, so an expired login also clears stored
                // auth and refreshes the buttons.
                tvStatus.text = "❌ ${e.message}"
                settings.clearAuth()
                updateAuthUI()
            } catch (e: Exception) {
                tvStatus.text = "❌ ${e.message}"
            } finally {
                // Runs on success, on failure and on cancellation, so the button never stays in
                // its stop state.
                isRecording = false
                btnRecord.text = "🎤 开始录音"
                btnRecord.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.primary))
            }
        }
    }

    private fun stopRecording() {
        // Only ends the recording; the button text and colour are reset by the coroutine's finally
        // block.
        recorder.stop()
        isRecording = false
    }

    private suspend fun transcribe(audioData: ByteArray): String {
        // The engine is chosen on each call, so a mode changed in SettingsActivity applies to the
        // next recording. An unknown mode throws, and the generic catch shows the error message.
        return when (settings.engineMode) {
            "fluent-server" -> {
                tvStatus.text = "⏳ Fluent Server 转录中…"
                fluentApi.transcribe(audioData).text
            }
            "cloud" -> {
                tvStatus.text = "⏳ 云端转录中…"
                cloudApi.transcribeAndPolish(audioData)
            }
            else -> throw Exception("未知引擎模式: ${settings.engineMode}")
        }
    }

    override fun onResume() {
        // Refreshes the auth UI on return from other screens such as settings or QR login, where
        // the engine mode or login state may have changed.
        super.onResume()
        updateAuthUI()
    }
}
