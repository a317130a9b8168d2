package com.tortelio.restauEm

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val loginUrl = "https://portal.example//Restum/camarero_login.php"
    private val offlineUrl = "file:///android_asset/error_offline.html"

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    private fun launch(loggedIn: Boolean = false) {
        val intent = Intent().putExtra("IS_LOGGED_IN", loggedIn)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    private fun visible(): String =
        mapOf("splash" to R.id.layoutSplash, "error" to R.id.layoutError, "webView" to R.id.webView)
            .filter { activity.findViewById<View>(it.value).visibility == View.VISIBLE }.keys.joinToString()

    private fun error(code: Int, mainFrame: Boolean = true) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(loginUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onReceivedError(webView, request, object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        })
    }

    private fun callBridge() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidApp")
        bridge.javaClass.getDeclaredMethod("retryConnection").apply { isAccessible = true }.invoke(bridge)
    }

    private fun finishFirstLoad(url: String) {
        client.onPageFinished(webView, url)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    @Test
    fun connectionErrorLoadsOfflinePageWhoseBridgeRetries() {
        launch()
        error(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(offlineUrl, shadowOf(webView).lastLoadedUrl)
        val page = activity.assets.open("error_offline.html").bufferedReader().readText()
        assertTrue(page.contains("AndroidApp.retryConnection()"))

        client.onPageFinished(webView, offlineUrl)
        callBridge()
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals("splash", visible())
    }

    @Test
    fun bridgeDoesNothingOnPortalPage() {
        launch()
        finishFirstLoad(loginUrl)
        callBridge()
        assertEquals("webView", visible())
    }

    @Test
    fun otherErrorShowsNativeLayoutWhoseRetryReloads() {
        launch()
        error(WebViewClient.ERROR_FILE_NOT_FOUND)
        assertEquals("error", visible())

        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals("splash", visible())
    }

    @Test
    fun subresourceErrorChangesNothing() {
        launch()
        error(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        finishFirstLoad(loginUrl)
        assertEquals("webView", visible())
    }
}
