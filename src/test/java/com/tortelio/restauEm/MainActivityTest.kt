/*
 * Drives MainActivity under Robolectric by launching it with an IS_LOGGED_IN extra and pre-granted
 * permissions, then feeding events straight into the WebViewClient and WebChromeClient it installs
 * on its WebView. Helpers fake requests, load errors and page permission requests, answer the
 * platform permission dialog, call the "AndroidApp" JavaScript bridge, and report which of the
 * splash, error layout and WebView is visible. The tests check which URL loads first, that the
 * splash waits for both the first page and a timer, how errors, session-saving URLs and logout are
 * handled, and which permissions are asked and granted.
 */
package com.tortelio.restauEm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * These strings are compared exactly with the URLs MainActivity loads, so they must match
     * character for character.
     */
    private val loginUrl = "https://portal.example//Restum/camarero_login.php"
    private val portalUrl = "https://portal.example//Restum/cliente/camarero_portal.php"
    private val offlineUrl = "file:///android_asset/error_offline.html"

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Read through the shadow on every access, so it follows the WebView of the latest launch.
     */
    private val client: WebViewClient get() = shadowOf(webView).webViewClient

    /**
     * Permissions are granted before the activity is built, so its start-up prompts already see
     * them; a second call replaces activity and webView, letting one test launch twice.
     */
    private fun launch(loggedIn: Boolean = false, vararg held: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*held)
        val intent = Intent().putExtra("IS_LOGGED_IN", loggedIn)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    /**
     * Comma-joined names of the visible views in map order, so "splash" alone means the error
     * layout and WebView are both hidden.
     */
    private fun visible(): String =
        mapOf("splash" to R.id.layoutSplash, "error" to R.id.layoutError, "webView" to R.id.webView)
            .filter { activity.findViewById<View>(it.value).visibility == View.VISIBLE }.keys.joinToString()

    /**
     * Only the URL and the main-frame flag vary; the other answers are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The failure is always reported for loginUrl; mainFrame = false simulates a failing
     * subresource rather than the page itself.
     */
    private fun error(code: Int, mainFrame: Boolean = true) {
        client.onReceivedError(webView, request(loginUrl, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error $code"
        })
    }

    private fun callBridge() {
        // getDeclaredMethod with isAccessible reaches retryConnection on whatever object was
        // registered under "AndroidApp", whatever its visibility.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidApp")
        bridge.javaClass.getDeclaredMethod("retryConnection").apply { isAccessible = true }.invoke(bridge)
    }

    /**
     * The default is false, so a missing key counts as logged out.
     */
    private fun session() = activity.getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        .getBoolean("IS_LOGGED_IN", false)

    /** Answers the permission dialog that is showing, as the platform does; returns what it asked for. */
    private fun answerPrompt(vararg granted: String): List<String> {
        // The permission dialog arrives as an activity started for result; its intent lists the
        // names asked, in order.
        val shown = shadowOf(activity).nextStartedActivityForResult
        val names = shown.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(activity.application).grantPermissions(*granted)
        // Results follow the asked order, e.g. asked [CAMERA, ACCESS_FINE_LOCATION] with CAMERA
        // granted gives [GRANTED, DENIED].
        val results = IntArray(names.size) {
            if (names[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The "@android:requestPermissions:" key makes the activity treat this as a permission
        // answer, not an ordinary activity result.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", shown.requestCode, Activity.RESULT_OK, data)
        return names.toList()
    }

    /**
     * Records each grant() call as its own list and sets denied on deny(), so a test can see both
     * what was granted and in how many calls.
     */
    private class PageRequest(origin: String, private vararg val asked: String) : PermissionRequest() {
        private val from = Uri.parse(origin)
        val granted = mutableListOf<List<String>>()
        var denied = false
        override fun getOrigin(): Uri = from
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted.add(resources.toList()) }
        override fun deny() { denied = true }
    }

    private fun finishFirstLoad(url: String) {
        client.onPageFinished(webView, url)
        // Idling two seconds lets the splash timer run out, so the first load is complete once
        // both this and onPageFinished have happened.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    @Test
    fun connectionErrorLoadsOfflinePageWhoseBridgeRetries() {
        launch()
        // A host lookup failure counts as a connection error and loads the bundled offline page
        // instead of the native layout.
        error(WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(offlineUrl, shadowOf(webView).lastLoadedUrl)
        val page = activity.assets.open("error_offline.html").bufferedReader().readText()
        assertTrue(page.contains("AndroidApp.retryConnection()"))

        // The offline page must finish as the first load before the WebView shows; the bridge then
        // reloads the login URL and brings the splash back.
        finishFirstLoad(offlineUrl)
        assertEquals("webView", visible())
        callBridge()
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals("splash", visible())
    }

    @Test
    fun bridgeDoesNothingOnPortalPage() {
        // After the login page loads, a bridge call leaves the WebView showing, so retry acts only
        // on the offline page.
        launch()
        finishFirstLoad(loginUrl)
        callBridge()
        assertEquals("webView", visible())
    }

    @Test
    fun otherErrorShowsNativeLayoutWhoseRetryReloads() {
        launch()
        // A code other than host lookup shows the native error layout; its retry button returns to
        // the splash.
        error(WebViewClient.ERROR_FILE_NOT_FOUND)
        assertEquals("error", visible())

        activity.findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals("splash", visible())
    }

    @Test
    fun subresourceErrorChangesNothing() {
        launch()
        // A failure outside the main frame leaves the requested URL and the normal first load
        // unchanged.
        error(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        finishFirstLoad(loginUrl)
        assertEquals("webView", visible())
    }

    @Test
    fun firstLoadRequestsPageBySessionAndWaitsForPageAndTimer() {
        launch(loggedIn = true)
        assertEquals(portalUrl, shadowOf(webView).lastLoadedUrl)
        // Order one: page first, splash kept until the timer runs out.
        client.onPageFinished(webView, portalUrl)
        assertEquals("splash", visible())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("webView", visible())

        // Order two: timer first, splash kept until the page finishes; the "?mesa=3" query still
        // counts as the login page.
        launch(loggedIn = false)
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("splash", visible())
        client.onPageFinished(webView, "$loginUrl?mesa=3")
        assertEquals("webView", visible())
    }

    @Test
    fun unknownPageIsAnErrorOnlyOnFirstLoad() {
        launch()
        // Before any page has finished, an unrecognised URL ends the first load on the error
        // layout; after it, the same URL is ignored.
        client.onPageFinished(webView, "https://other.example/404")
        assertEquals("error", visible())

        launch()
        finishFirstLoad(loginUrl)
        client.onPageFinished(webView, "https://other.example/404")
        assertEquals("webView", visible())
    }

    @Test
    fun pageUrlsSaveSession() {
        launch()
        finishFirstLoad(loginUrl)
        // index.php saves the session, and a fresh LoginActivity then forwards IS_LOGGED_IN as
        // true.
        client.onPageFinished(webView, "https://portal.example//Restum/index.php")
        assertTrue(session())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(shadowOf(login).nextStartedActivity.getBooleanExtra("IS_LOGGED_IN", false))

        client.onPageFinished(webView, "https://portal.example//Restum/login_cliente.php")
        assertFalse(session())
        // index.php sets the session back to true first, so the final false comes from
        // registro_cliente.php.
        client.onPageFinished(webView, "https://portal.example//Restum/index.php")
        client.onPageFinished(webView, "https://portal.example//Restum/registro_cliente.php")
        assertFalse(session())
    }

    @Test
    fun logoutLinkEndsSessionAndReturnsToLogin() {
        launch(loggedIn = true)
        finishFirstLoad(portalUrl)
        // index.php saves the session first, so the later false is caused by the logout link.
        client.onPageFinished(webView, "https://portal.example//Restum/index.php")
        CookieManager.getInstance().setCookie(portalUrl, "PHPSESSID=abc")
        // false lets the WebView load an ordinary link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example//Restum/menu.php")))

        // The logout URL is matched even with a query string; intercepting it clears the saved
        // session and all cookies, starts LoginActivity in a cleared task and finishes this
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example//Restum/logout_cliente.php?x=1")))
        assertFalse(session())
        assertNull(CookieManager.getInstance().getCookie(portalUrl))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webPermissionsFollowOriginAndNativeAnswers() {
        val notifications = "android.webkit.resource.NOTIFICATIONS"
        val location = "android.webkit.resource.GEOLOCATION"
        val camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        // Notifications are held, so the start-up prompt asks only for location; answering nothing
        // denies it.
        launch(false, Manifest.permission.POST_NOTIFICATIONS)
        answerPrompt()
        val chrome = shadowOf(webView).webChromeClient

        val mixed = PageRequest("https://portal.example", camera, location, notifications)
        // Nothing is granted until the native dialog, which asks only for the resources not yet
        // held; granting CAMERA there yields one grant holding notifications and camera, with
        // location dropped.
        chrome.onPermissionRequest(mixed)
        assertTrue(mixed.granted.isEmpty())
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            answerPrompt(Manifest.permission.CAMERA))
        assertEquals(listOf(listOf(notifications, camera)), mixed.granted)

        val refused = PageRequest("https://portal.example", location)
        chrome.onPermissionRequest(refused)
        // Refusing every asked resource in the dialog denies the whole page request.
        answerPrompt()
        assertTrue(refused.denied && refused.granted.isEmpty())

        val foreign = PageRequest("https://other.example", camera)
        val unknown = PageRequest("https://portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // A request from another origin, or for a resource the activity does not map, is denied at
        // once, with no dialog answered.
        chrome.onPermissionRequest(foreign)
        chrome.onPermissionRequest(unknown)
        assertTrue(foreign.denied && foreign.granted.isEmpty() && unknown.denied)
    }

    @Test
    fun startUpAsksNotificationsThenLocationOnlyWhenNotHeld() {
        launch()
        // With nothing held, start-up shows two dialogs in turn: notifications, then location.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPrompt())
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), answerPrompt())

        launch(false, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), answerPrompt())

        launch(false, Manifest.permission.ACCESS_FINE_LOCATION)
        // With only location held, start-up starts no permission dialog at all.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
