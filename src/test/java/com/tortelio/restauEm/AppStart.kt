package com.tortelio.restauEm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (see README), not a test: opens the app at LoginActivity as the launcher would,
 * follows the intent it starts into MainActivity, lets the splash timer run, then prints what the
 * screen holds and saves it as target/screen.png. The WebView loads nothing here, so no page event
 * arrives.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity)
            .setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        val webView = main.findViewById<WebView>(R.id.webView)
        println("Activity: ${main.javaClass.simpleName}")
        println("URL requested: ${shadowOf(webView).lastLoadedUrl}")
        val views = mapOf("splash" to R.id.layoutSplash, "error layout" to R.id.layoutError, "WebView" to R.id.webView)
        println("Visible: " + views.filter { main.findViewById<View>(it.value).visibility == View.VISIBLE }.keys)

        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
