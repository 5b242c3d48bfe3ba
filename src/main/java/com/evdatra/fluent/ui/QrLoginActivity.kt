package com.evdatra.fluent.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.evdatra.fluent.data.SettingsStore

class QrLoginActivity : AppCompatActivity() {

    private lateinit var settings: SettingsStore

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires; null contents means the user left the scanner without a
     * result.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            if (result.contents != null) {
                handleScanResult(result.contents)
            } else {
                Toast.makeText(this, "扫码取消", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)

        // The request code 200 is the value matched in onRequestPermissionsResult; the scanner
        // starts from exactly one of the two branches.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 200)
        } else {
            launchScanner()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial and an empty grant array, such as from an interrupted request, both close the
        // activity.
        if (requestCode == 200 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchScanner()
        } else {
            Toast.makeText(this, "需要相机权限才能扫码登录", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun launchScanner() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setPrompt("扫描 Fluent Web 控制台上的登录二维码")
        options.setBeepEnabled(false)
        options.setOrientationLocked(true)
        options.setCameraId(0) // back camera
        barcodeLauncher.launch(options)
    }

    private fun handleScanResult(rawContent: String) {
        try {
            // 解析二维码内容，可能是 fluent://login?token=xxx 格式，也可能直接是 JWT
            val uri = Uri.parse(rawContent)
            val token = if (uri.scheme == "fluent" && uri.host == "login") {
                uri.getQueryParameter("token") ?: throw IllegalArgumentException("二维码中缺少 token")
            } else if (rawContent.startsWith("eyJ")) {
                // 可能是纯 JWT 格式
                rawContent
            } else {
                throw IllegalArgumentException("无效的二维码格式")
            }

            // 基本解析 JWT payload 信息（Base64 解码第二个段）
            val parts = token.split(".")
            // Only the middle segment is decoded below, but the token must still split into
            // exactly three parts; a.b or a.b.c.d is rejected.
            if (parts.size != 3) {
                throw IllegalArgumentException("无效的 JWT 格式")
            }

            // 解码 Payload
            val decodedPayloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val payloadJson = String(decodedPayloadBytes, Charsets.UTF_8)
            val obj = Gson().fromJson(payloadJson, JsonObject::class.java)

            // A missing claim falls back to an empty string, and a missing exp falls back to 0.
            val uid = obj.get("sub")?.asString ?: ""
            val name = obj.get("name")?.asString ?: ""
            val email = obj.get("email")?.asString ?: ""
            val exp = obj.get("exp")?.asLong ?: 0L
            val nowSec = System.currentTimeMillis() / 1000

            // exp is in seconds, so it is compared with milliseconds divided by 1000. An exp of 0
            // skips the check. For example, exp 1000 against nowSec 2000 is rejected.
            if (exp > 0 && exp < nowSec) {
                Toast.makeText(this, "❌ 二维码已过期，请刷新网页后重新扫码", Toast.LENGTH_LONG).show()
                finish()
                return
            }

            // 保存 Token 和基本的用户信息到本地存储
            settings.sessionToken = token
            // Stored as 0 when the token carried no exp claim.
            settings.tokenExpiresAt = exp
            settings.userName = name
            settings.userEmail = email

            Toast.makeText(this, "✅ 登录成功！欢迎 $name", Toast.LENGTH_SHORT).show()
            finish()

        } catch (e: Exception) {
            Toast.makeText(this, "❌ 扫码失败: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
