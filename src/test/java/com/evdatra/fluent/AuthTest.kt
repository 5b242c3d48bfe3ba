package com.evdatra.fluent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evdatra.fluent.api.AuthManager
import com.evdatra.fluent.data.SettingsStore
import com.evdatra.fluent.ui.MainActivity
import com.evdatra.fluent.ui.QrLoginActivity
import com.evdatra.fluent.ui.SettingsActivity
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun callback(query: String) =
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fluent://auth?$query")))

    @Test
    fun settingsShowToggleSaveAndBack() {
        main.get().view<View>(R.id.btn_settings).performClick()
        val started = shadowOf(main.get()).nextStartedActivity
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        assertEquals(AuthManager.EDGE_BASE, screen.view<EditText>(R.id.et_server_url).text.toString())
        assertEquals(View.GONE, screen.view<View>(R.id.layout_cloud_api).visibility)

        screen.view<View>(R.id.rb_cloud).performClick()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.layout_cloud_api).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.layout_fluent_server).visibility)
        screen.view<EditText>(R.id.et_cloud_base_url).setText("  http://127.0.0.1:9/v1 ")
        screen.view<EditText>(R.id.et_cloud_api_key).setText(" sk-1 ")
        screen.view<View>(R.id.btn_save).performClick()
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertEquals("cloud", settings.engineMode)
        assertEquals("http://127.0.0.1:9/v1", settings.cloudBaseUrl)
        assertEquals("sk-1", settings.cloudApiKey)

        main.pause().resume()
        assertTrue(main.get().view<View>(R.id.btn_record).isEnabled)

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(again.view<View>(R.id.layout_fluent_server).visibility == View.GONE)
        again.view<EditText>(R.id.et_cloud_api_key).setText("other")
        again.view<View>(R.id.btn_back).performClick()
        assertTrue(again.isFinishing)
        assertEquals("sk-1", settings.cloudApiKey)
    }

    @Test
    fun ssoLoginThenLogout() {
        val activity = main.get()
        activity.view<View>(R.id.btn_login).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith(AuthManager.AUTH_BASE))
        val state = browser.data!!.getQueryParameter("state")!!
        assertEquals(settings.pendingAuthState, state)

        callback("state=$state&session_token=tok&expires_at=99&name=Ann&email=a%40b.c")
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast())
        assertEquals("👤 Ann", activity.view<TextView>(R.id.tv_user).text.toString())
        assertEquals("退出登录", activity.view<Button>(R.id.btn_login).text.toString())
        assertEquals("a@b.c", settings.userEmail)
        assertEquals(99L, settings.tokenExpiresAt)

        activity.view<View>(R.id.btn_login).performClick()
        assertFalse(settings.isLoggedIn)
        assertEquals("", settings.userName)
        assertEquals(View.GONE, activity.view<View>(R.id.tv_user).visibility)
        assertEquals("登录", activity.view<Button>(R.id.btn_login).text.toString())
        assertFalse(activity.view<View>(R.id.btn_record).isEnabled)
    }

    @Test
    fun ssoCallbackRefusedOnWrongStateReplayOrMissingExpiry() {
        settings.pendingAuthState = "android:s1"
        callback("state=android:other&session_token=t&expires_at=1")
        callback("state=android:s1&session_token=t")
        assertEquals("登录校验失败，请重新登录", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isLoggedIn)

        callback("state=android:s1&session_token=t&expires_at=1")
        assertTrue(settings.isLoggedIn)
        settings.sessionToken = ""
        callback("state=android:s1&session_token=t2&expires_at=1")
        assertEquals("登录校验失败，请重新登录", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isLoggedIn)
    }

    private fun jwt(payload: String) = "eyJhbGciOiJIUzI1NiJ9." +
        Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".sig"

    /** Opens the QR screen and answers zxing's scanner with [contents] (null: cancelled). */
    private fun scan(contents: String?): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val qr = Robolectric.buildActivity(QrLoginActivity::class.java).setup().get()
        val scanner = shadowOf(qr).nextStartedActivityForResult
        val result = contents?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
        shadowOf(qr).receiveResult(scanner.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return qr
    }

    @Test
    fun qrLogin() {
        main.get().view<View>(R.id.btn_qr_login).performClick()
        val started = shadowOf(main.get()).nextStartedActivity
        val qr = Robolectric.buildActivity(QrLoginActivity::class.java, started).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        qr.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scanner = shadowOf(qr).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scanner.intent.component!!.className)

        val exp = System.currentTimeMillis() / 1000 + 3600
        val token = jwt("""{"sub":"u1","name":"Bo","email":"bo@x.y","exp":$exp}""")
        val data = Intent().putExtra(Intents.Scan.RESULT, "fluent://login?token=$token")
        shadowOf(qr).receiveResult(scanner.intent, Activity.RESULT_OK, data)
        assertTrue(qr.isFinishing)
        assertEquals(token, settings.sessionToken)
        assertEquals(exp, settings.tokenExpiresAt)
        assertEquals("bo@x.y", settings.userEmail)
        main.pause().resume()
        assertEquals("👤 Bo", main.get().view<TextView>(R.id.tv_user).text.toString())

        settings.clearAuth()
        scan(jwt("""{"name":"Cy"}"""))
        assertEquals("Cy", settings.userName)
    }

    @Test
    fun qrLoginRefusesExpiredMalformedAndCancelled() {
        scan(jwt("""{"name":"Old","exp":1000}"""))
        assertEquals("❌ 二维码已过期，请刷新网页后重新扫码", ShadowToast.getTextOfLatestToast())
        scan("https://example.com/")
        assertEquals("❌ 扫码失败: 无效的二维码格式", ShadowToast.getTextOfLatestToast())
        scan("fluent://login?token=a.b")
        assertEquals("❌ 扫码失败: 无效的 JWT 格式", ShadowToast.getTextOfLatestToast())
        assertTrue(scan(null).isFinishing)
        assertEquals("扫码取消", ShadowToast.getTextOfLatestToast())
        assertFalse(settings.isLoggedIn)
    }

    @Test
    fun refreshToken() {
        MockWebServer().use { server ->
            server.start()
            val auth = AuthManager(settings)
            val local = OkHttpClient.Builder().addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme("http")
                    .host(server.hostName).port(server.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }.build()
            AuthManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(auth, local)
            settings.sessionToken = "old"
            settings.tokenExpiresAt = 5

            server.enqueue(MockResponse(code = 500))
            server.enqueue(MockResponse(body = """{"expires_at":7}"""))
            server.enqueue(MockResponse(body = """{"session_token":"new","expires_at":9}"""))
            assertFalse(runBlocking { auth.refreshToken() })
            assertFalse(runBlocking { auth.refreshToken() })
            assertEquals("old", settings.sessionToken)
            assertEquals(5L, settings.tokenExpiresAt)
            assertTrue(runBlocking { auth.refreshToken() })
            assertEquals("new", settings.sessionToken)
            assertEquals(9L, settings.tokenExpiresAt)

            val request = server.takeRequest()
            assertEquals("POST", request.method)
            assertEquals("/auth/refresh", request.url.encodedPath)
            assertEquals("Bearer old", request.headers["Authorization"])
        }
    }
}
