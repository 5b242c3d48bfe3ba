/*
 * Starts the app the way the launcher does: it resolves the package's launch intent and builds
 * that activity. It then checks the application class, the first screen and the permission asked
 * for at start. It walks the visible view tree to print every text label, falling back to hints
 * for empty fields. Finally it renders the window into a PNG file. Native graphics mode is what
 * makes the drawing produce real pixels.
 */
package com.evdatra.fluent

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdatra.fluent.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: what the phone does when the launcher icon is tapped. It prints the main screen's
 * texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherStartsMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertTrue(app is FluentApp)
        assertTrue(activity is MainActivity)
        // The only permission requested at start is the microphone.
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        val texts = mutableListOf<String>()
        fun collect(view: View) {
            // Hidden views, and everything under them, are skipped.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) texts += "${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}"
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.window.decorView)
        texts.forEach(::println)
        assertTrue(texts.any { it.endsWith("🎤 开始录音") })

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect. The path is relative to the
        // working directory.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
