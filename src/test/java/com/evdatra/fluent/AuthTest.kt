/*
 * Drives the login paths through the real activities under Robolectric: the settings screen,
 * browser sign-in with a state check, QR-code login with a JWT, and token refresh against a mock
 * server. Each test reads results through its own SettingsStore on the same application, so it
 * sees what the activities saved. Activities are built from the intents the previous screen fired.
 * Toasts are read through the shadow to check the messages the user sees.
 */
package com.evdatra.fluent

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evdatra.fluent.api.AuthManager
import com.evdatra.fluent.data.SettingsStore
import com.evdatra.fluent.ui.MainActivity
import com.evdatra.fluent.ui.QrLoginActivity
import com.evdatra.fluent.ui.SettingsActivity
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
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
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsStore(app)
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Delivers a sign-in callback to the running MainActivity as a new intent, the way the browser
     * redirect arrives.
     */
    private fun callback(query: String) = main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fluent://auth?$query")))

    @Test
    fun settingsShowToggleSaveAndBack() {
        main.get().click(R.id.btn_settings)
        val started = shadowOf(main.get()).nextStartedActivity
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        // With nothing saved, the server field shows the default address and fluent-server mode is
        // active, so the cloud fields are hidden.
        assertEquals(AuthManager.EDGE_BASE, screen.text(R.id.et_server_url))
        assertFalse(screen.shown(R.id.layout_cloud_api))
        screen.click(R.id.rb_cloud)
        assertTrue(screen.shown(R.id.layout_cloud_api) && !screen.shown(R.id.layout_fluent_server))
        // The surrounding spaces check that the saved key is trimmed.
        screen.findViewById<EditText>(R.id.et_cloud_api_key).setText(" sk-1 ")
        screen.click(R.id.btn_save)
        assertEquals("已保存", toast())
        assertTrue(screen.isFinishing)
        assertEquals("cloud" to "sk-1", settings.engineMode to settings.cloudApiKey)
        // Pausing and resuming makes MainActivity re-read settings. In cloud mode, recording is
        // enabled without a login.
        main.pause().resume()
        assertTrue(main.get().findViewById<View>(R.id.btn_record).isEnabled)

        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // A fresh settings screen reopens in the saved cloud mode.
        assertFalse(again.shown(R.id.layout_fluent_server))
        again.findViewById<EditText>(R.id.et_cloud_api_key).setText("other")
        // Back leaves without saving, so the edited key is discarded.
        again.click(R.id.btn_back)
        assertTrue(again.isFinishing)
        assertEquals("sk-1", settings.cloudApiKey)
    }

    @Test
    fun ssoLoginThenLogout() {
        val activity = main.get()
        activity.click(R.id.btn_login)
        val browser = shadowOf(activity).nextStartedActivity
        // Sign-in happens in the browser under AUTH_BASE. The state parameter sent there is the
        // one kept as pendingAuthState, to be matched when the callback returns.
        assertTrue(browser.action == Intent.ACTION_VIEW && browser.dataString!!.startsWith(AuthManager.AUTH_BASE))
        val state = browser.data!!.getQueryParameter("state")!!
        assertEquals(settings.pendingAuthState, state)

        // The email arrives percent-encoded and must be stored decoded; expires_at is stored as a
        // number.
        callback("state=$state&session_token=tok&expires_at=99&name=Ann&email=a%40b.c")
        assertEquals("登录成功！", toast())
        assertEquals("👤 Ann" to "退出登录", activity.text(R.id.tv_user) to activity.text(R.id.btn_login))
        assertEquals("a@b.c" to 99L, settings.userEmail to settings.tokenExpiresAt)

        // The same button logs out while logged in. Recording is disabled again because the
        // default mode needs a login.
        activity.click(R.id.btn_login)
        assertFalse(settings.isLoggedIn || settings.userName.isNotEmpty() || activity.shown(R.id.tv_user))
        assertEquals("登录", activity.text(R.id.btn_login))
        assertFalse(activity.findViewById<View>(R.id.btn_record).isEnabled)
    }

    @Test
    fun ssoCallbackRefusedOnWrongStateMissingExpiryOrReplay() {
        settings.pendingAuthState = "android:s1"
        // A wrong state and a missing expires_at are both refused without logging in.
        callback("state=android:other&session_token=t&expires_at=1")
        callback("state=android:s1&session_token=t")
        assertFalse(settings.isLoggedIn)
        // A matching, complete callback. The token is cleared right after, so the final check
        // shows only whether the repeated state is accepted.
        callback("state=android:s1&session_token=t&expires_at=1")
        settings.sessionToken = ""
        // The same state arrives again, and the test expects it refused: a state works only once.
        callback("state=android:s1&session_token=t2&expires_at=1")
        assertEquals("登录校验失败，请重新登录", toast())
        assertFalse(settings.isLoggedIn)
    }

    /**
     * Wraps the payload, encoded URL-safe without line breaks, between a fixed header segment and
     * a dummy signature.
     */
    private fun jwt(payload: String) = "eyJhbGciOiJIUzI1NiJ9." +
        Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".sig"

    /** Answers zxing's scanner, started by [qr], with [contents] (null: cancelled). */
    private fun scan(contents: String?, qr: Activity = Robolectric.buildActivity(QrLoginActivity::class.java).setup().get()): Activity {
        val scanner = shadowOf(qr).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // Result codes 0 and -1 are Activity's cancelled and OK values. The scanned text travels
        // in zxing's result extra.
        shadowOf(qr).receiveResult(scanner, if (contents == null) 0 else -1, Intent().putExtra(Intents.Scan.RESULT, contents))
        assertTrue(qr.isFinishing)
        return qr
    }

    @Test
    fun qrLogin() {
        main.get().click(R.id.btn_qr_login)
        val qr = Robolectric.buildActivity(QrLoginActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        // Without the permission, the screen asks for the camera first. Answering with 0, the
        // granted value, lets the scanner start.
        assertEquals(CAMERA, shadowOf(qr).lastRequestedPermission.requestedPermissions[0])
        qr.onRequestPermissionsResult(200, arrayOf(CAMERA), intArrayOf(0))
        // Expiry in epoch seconds, one hour ahead.
        val exp = System.currentTimeMillis() / 1000 + 3600
        val token = jwt("""{"sub":"u1","name":"Bo","email":"bo@x.y","exp":$exp}""")
        scan("fluent://login?token=$token", qr)
        // The token is stored exactly as scanned, and the expiry is taken from the payload's exp.
        assertEquals(token to exp, settings.sessionToken to settings.tokenExpiresAt)
        main.pause().resume()
        assertEquals("👤 Bo", main.get().text(R.id.tv_user))

        shadowOf(app).grantPermissions(CAMERA)
        scan(jwt("""{"name":"Cy"}"""))
        assertEquals("Cy", settings.userName)
    }

    @Test
    fun qrLoginRefusesExpiredMalformedAndCancelled() {
        shadowOf(app).grantPermissions(CAMERA)
        // An exp of 1000 seconds is long past, so the code is refused as expired.
        scan(jwt("""{"name":"Old","exp":1000}"""))
        assertEquals("❌ 二维码已过期，请刷新网页后重新扫码", toast())
        scan("https://example.com/")
        assertEquals("❌ 扫码失败: 无效的二维码格式", toast())
        scan("fluent://login?token=a.b")
        assertEquals("❌ 扫码失败: 无效的 JWT 格式", toast())
        scan(null)
        assertEquals("扫码取消", toast())
        assertFalse(settings.isLoggedIn)
    }

    @Test
    fun refreshToken() = MockWebServer().use { server ->
        server.start()
        val auth = AuthManager(settings)
        // Rewrites every request to plain http on the mock server, keeping the path and query, so
        // AuthManager's own URLs reach it.
        val local = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        // Replaces AuthManager's private client field by reflection so that its calls go through
        // the rewriting interceptor.
        AuthManager::class.java.getDeclaredField("client").apply { isAccessible = true }.set(auth, local)
        settings.sessionToken = "old"
        settings.tokenExpiresAt = 5
        server.enqueue(MockResponse(code = 500))
        server.enqueue(MockResponse(body = """{"expires_at":7}"""))
        server.enqueue(MockResponse(body = """{"session_token":"new","expires_at":9}"""))

        // The first refresh meets the 500, and the second gets a reply without session_token. Both
        // must return false and leave the stored token and expiry untouched.
        assertFalse(runBlocking { auth.refreshToken() || auth.refreshToken() })
        assertEquals("old" to 5L, settings.sessionToken to settings.tokenExpiresAt)
        assertTrue(runBlocking { auth.refreshToken() })
        assertEquals("new" to 9L, settings.sessionToken to settings.tokenExpiresAt)
        // The first recorded request, the failed one, shows that refresh is a POST to
        // /auth/refresh carrying the old token.
        val request = server.takeRequest()
        assertEquals("POST /auth/refresh", "${request.method} ${request.url.encodedPath}")
        assertEquals("Bearer old", request.headers["Authorization"])
    }
}
