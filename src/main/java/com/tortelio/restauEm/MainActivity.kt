package com.tortelio.restauEm

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Shows the portal in a WebView behind a splash. The splash hides only when the page has loaded
 * and the 2-second timer has fired. Failures during that first load show either the local offline
 * page or the native error layout.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var layoutSplash: LinearLayout
    private lateinit var layoutError: LinearLayout
    private lateinit var btnRetry: Button

    /**
     * Both flags must be true before the splash hides. startLoadingProcess resets them on every
     * attempt.
     */
    private var isPageLoaded = false
    private var isTimerFinished = false

    // --- URLS del Portal (URLs del portal web) ---
    private val BASE_URL = "https://portal.example//Restum/cliente/camarero_portal.php"
    private val LOGIN_URL = "https://portal.example//Restum/camarero_login.php"

    // --- URLS PERMITIDAS PARA LA CARGA INICIAL (URLs del portal web) ---
    private val VALID_URLS = listOf(BASE_URL, LOGIN_URL)

    /**
     * Chosen once in onCreate from the intent extra. Retry reloads this same URL, not the page the
     * user was last on.
     */
    private var currentUrlToLoad = ""

    // Flag para saber si es la carga inicial o una navegación interna
    private var isInitialLoad = true

    // --- REGISTROS DE PERMISOS ---
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("Permisos", "Permiso de POST_NOTIFICATIONS concedido.")
            } else {
                Log.w("Permisos", "Permiso de POST_NOTIFICATIONS denegado.")
            }
            // Only one permission dialog shows at a time: location is asked once this one is answered.
            checkAndRequestLocationPermission()
        }

    // --- REGISTRO: Lanzador para PEDIR permiso de UBICACIÓN (al inicio) ---
    private val requestLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Log.d("Permisos", "Permiso de ACCESS_FINE_LOCATION concedido (al inicio).")
            } else {
                Log.w("Permisos", "Permiso de ACCESS_FINE_LOCATION denegado (al inicio).")
            }
        }

    /**
     * Maps each granted Android permission back to its web resource and grants only those, with the
     * ones already held, to the stored request, or denies it if none. Notifications map back only on
     * API 33+.
     */
    private val requestWebPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Starts from the resources already held when the request came in.
            val webViewPermissions = ArrayList<String>(webRequestGranted)
            permissions.entries.forEach {
                if (it.value) { // Si el usuario lo concedió
                    when (it.key) {
                        Manifest.permission.CAMERA -> {
                            webViewPermissions.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        }
                        Manifest.permission.POST_NOTIFICATIONS -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                webViewPermissions.add(RESOURCE_NOTIFICATIONS)
                            }
                        }
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            webViewPermissions.add(RESOURCE_GEOLOCATION)
                        }
                    }
                }
            }
            // webRequest is declared below this launcher. That works because the callback runs
            // later, after the field is initialized.
            if (webRequest != null && webViewPermissions.isNotEmpty()) {
                Log.d("WebPerms", "Concediendo permisos web: $webViewPermissions")
                webRequest?.grant(webViewPermissions.toTypedArray())
            } else {
                webRequest?.deny()
            }
            // Cleared after every result, so a later result cannot answer an older request.
            webRequest = null
        }

    // --- Variable para guardar la solicitud de la web ---
    private var webRequest: PermissionRequest? = null
    private var webRequestGranted = ArrayList<String>()

    // --- Método para verificar y pedir POST_NOTIFICATIONS (en onCreate) ---
    private fun checkAndRequestNotificationPermission() {
        // Esto solo es necesario para Android 13 (API 33) o superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Cases 2 and 3 launch the same request. The rationale branch does not change the
            // behaviour.
            when {
                // Caso 1: Permiso ya concedido. No hacer nada.
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    Log.d("Permisos", "El permiso de notificaciones ya estaba concedido.")
                    checkAndRequestLocationPermission()
                }

                // Caso 2: Permiso denegado previamente.
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                // Caso 3: Pedir el permiso por primera vez.
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            checkAndRequestLocationPermission()
        }
    }

    // --- MÉTODO: Para verificar y pedir ACCESS_FINE_LOCATION (en onCreate) ---
    private fun checkAndRequestLocationPermission() {
        when {
            // Caso 1: Permiso ya concedido. No hacer nada.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
                Log.d("Permisos", "El permiso de ubicación ya estaba concedido.")
            }

            // Caso 2: Permiso denegado previamente.
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                Log.d("Permisos", "Mostrando 'rationale' y pidiendo permiso de ubicación.")
                requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            // Caso 3: Pedir el permiso por primera vez.
            else -> {
                Log.d("Permisos", "Pidiendo permiso de ubicación por primera vez.")
                requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    /**
     * setupWebView must run before startLoadingProcess, so the clients and the AndroidApp bridge
     * are attached before the first loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_webview)

        webView = findViewById(R.id.webView)
        layoutSplash = findViewById(R.id.layoutSplash)
        layoutError = findViewById(R.id.layoutError)
        btnRetry = findViewById(R.id.btnRetry)

        // Determina la URL a cargar basado en el Intent
        val isLoggedIn = intent.getBooleanExtra("IS_LOGGED_IN", false)
        currentUrlToLoad = if (isLoggedIn) {
            BASE_URL // Si está logueado, carga el portal
        } else {
            LOGIN_URL // Si no, carga el login por defecto
        }

        // --- PIDO LOS DOS PERMISOS AL INICIAR (ubicación después de notificaciones) ---
        checkAndRequestNotificationPermission()

        setupWebView()

        btnRetry.setOnClickListener { startLoadingProcess() }
        startLoadingProcess()
    }

    /**
     * Shared by the native Retry button and the offline page's button. Every attempt goes back
     * through the splash and the initial-load checks.
     */
    private fun startLoadingProcess() {
        isInitialLoad = true // Indica que es la carga inicial
        isPageLoaded = false
        isTimerFinished = false
        showSplash()

        // Keeps the splash up for at least 2000 ms even if the page finishes sooner.
        Handler(Looper.getMainLooper()).postDelayed({
            isTimerFinished = true
            checkIfDoneLoading()
        }, 2000)

        webView.loadUrl(currentUrlToLoad)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {

            // --- Detectar Logout por navegación de URL ---
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request yields the string "null". That matches nothing, so the URL loads
                // normally.
                val url = request?.url.toString()
                // Substring match: any URL containing this file name, with any query, triggers
                // logout, and that page itself is never loaded.
                if (url.contains("logout_cliente.php")) {
                    performLogout()
                    return true // No cargues esta URL
                }
                return false // Deja que WebView cargue otras URLs normalmente
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("WebView", "onPageFinished: $url")

                // Solo nos importa el estado de carga si es la *carga inicial*
                if (isInitialLoad) {
                    // Comprueba si la URL cargada es una de las válidas.
                    var isValidInitialUrl = false
                    // Uses contains, not equality, so query strings still count. Example: BASE_URL
                    // + "?mesa=3" is accepted as valid.
                    for (validUrl in VALID_URLS) {
                        if (url != null && url.contains(validUrl)) {
                            isValidInitialUrl = true
                            break
                        }
                    }

                    if (isValidInitialUrl) {
                        // ¡Es una URL válida!
                        Log.d("WebView", "URL inicial válida detectada.")
                        isPageLoaded = true
                        checkIfDoneLoading()
                    } else {
                        // Verificamos si la URL es la de nuestro error local.
                        if (!url!!.startsWith("file://")) {
                            Log.w("WebView", "URL inicial no reconocida/de error detectada: $url")
                            // No es nuestro error local, así que debe ser un error no capturado (como un 404).
                            isPageLoaded = false
                            showError()
                        } else {
                            // Si es file://..., es nuestro error local: se muestra como la página.
                            isPageLoaded = true
                            checkIfDoneLoading()
                        }
                    }
                }
                // Después de la carga inicial, 'isInitialLoad' será 'false' y este bloque se ignora.
                // Ocultar el icono de "Volver a la página principal"
                view?.evaluateJavascript("""
                    var homeIcon = document.querySelector('a[title="Volver a la página principal"]');
                    if (homeIcon) {
                        homeIcon.style.display = 'none';
                    }
                """, null)
                // --- Detectar Login/Registro exitoso por URL de destino ---
                // Si nos redirigimos al 'index.php', sabemos que el usuario inició sesión.
                if (url?.contains("index.php") == true) {
                    saveUserSessionState(true)
                }
                // Si nos redirigimos al 'login' o 'registro', aseguramos estado "no logueado".
                else if (url?.contains("login_cliente.php") == true || url?.contains("registro_cliente.php") == true) {
                    saveUserSessionState(false)
                }
            }

            // --- Detectar y Redirigir Errores de Conexión a HTML Local (API 23+) ---
            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures and any error after the first load fall through to the
                // default handling.
                if (isInitialLoad && request?.isForMainFrame == true) {
                    val errorCode = error?.errorCode
                    Log.e("WebView", "onReceivedError (Nativo, API 23+): ${error?.description}")

                    // Capturamos errores de conexión (Host no resuelto, sin internet, timeout)
                    if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                        Log.e("WebViewError", "Error de conexión detectado. Cargando página HTML local.")
                        // Only connectivity errors get the offline page, whose button calls
                        // AndroidApp.retryConnection. Other errors get the native layout with
                        // btnRetry.
                        isPageLoaded = false
                        // Cargar la página de la carpeta assets
                        view?.loadUrl("file:///android_asset/error_offline.html")
                    } else {
                        // Mostramos nuestro error nativo para otros tipos de fallos.
                        Log.w("WebViewError", "Otro error detectado. Mostrando error nativo.")
                        isPageLoaded = false
                        showError()
                    }
                } else {
                    super.onReceivedError(view, request, error)
                }
            }


            // --- Detectar y Redirigir Errores de Conexión a HTML Local (API < 23) ---
            @Suppress("DEPRECATION")
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // This callback has no request to test, so there is no main-frame check here.
                if (isInitialLoad) {
                    Log.e("WebView", "onReceivedError (Nativo, API < 23): $description")
                    // Comprueba si es un error de conexión (Host no resuelto, sin internet, timeout)
                    if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                        Log.e("WebViewError", "Error de conexión (API < 23). Cargando página HTML local.")
                        isPageLoaded = false
                        // Cargar la página de la carpeta assets
                        view?.loadUrl("file:///android_asset/error_offline.html")
                    } else {
                        // Mostramos nuestro error
                        Log.w("WebViewError", "Otro error (API < 23). Mostrando error nativo.")
                        isPageLoaded = false
                        showError()
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return

                // Solo las páginas del portal pueden usar cámara, ubicación o notificaciones
                if (!isPortalOrigin(request.origin)) {
                    Log.w("WebPerms", "Denegando permisos a origen externo: ${request.origin}")
                    request.deny()
                    return
                }

                // Each resource is either granted now (native permission already held), queued for
                // the native prompt, or ignored.
                val permissionsToGrant = ArrayList<String>()
                val permissionsToRequest = ArrayList<String>()

                for (resource in request.resources) {
                    when (resource) {

                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> { // Cámara
                            when {
                                ContextCompat.checkSelfPermission(
                                    this@MainActivity,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED -> {
                                    permissionsToGrant.add(resource)
                                }
                                else -> {
                                    permissionsToRequest.add(Manifest.permission.CAMERA)
                                }
                            }
                        }

                        RESOURCE_NOTIFICATIONS -> { // Notificaciones
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                when {
                                    ContextCompat.checkSelfPermission(
                                        this@MainActivity,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    ) == PackageManager.PERMISSION_GRANTED -> {
                                        permissionsToGrant.add(resource)
                                    }
                                    else -> {
                                        permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                            } else {
                                // Below API 33 notifications need no runtime permission, so they
                                // are granted directly.
                                permissionsToGrant.add(resource)
                            }
                        }

                        RESOURCE_GEOLOCATION -> { // Ubicación
                            when {
                                // 1. Comprobar si ya tenemos el permiso nativo
                                ContextCompat.checkSelfPermission(
                                    this@MainActivity,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED -> {
                                    permissionsToGrant.add(resource) // Ya lo tenemos, concédelo a la web
                                }
                                // 2. Si no lo tenemos, añádelo a la lista de "Solicitar"
                                else -> {
                                    permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
                                }
                            }
                        }

                        else -> {
                            // Otro recurso desconocido, no se concede
                        }
                    }
                }

                // --- Lógica de respuesta ---

                // 1. Si tenemos permisos que YA concedimos y no falta ninguno, concédelos.
                if (permissionsToGrant.isNotEmpty() && permissionsToRequest.isEmpty()) {
                    Log.d("WebPerms", "Concediendo permisos ya existentes: $permissionsToGrant")
                    request.grant(permissionsToGrant.toTypedArray())
                }

                // 2. Si faltan permisos, solicítalos.
                if (permissionsToRequest.isNotEmpty()) {
                    // A request is answered only once: the resources already held are granted
                    // with the prompt's result.
                    webRequest = request // Guarda la solicitud para responder más tarde
                    webRequestGranted = permissionsToGrant
                    Log.d("WebPerms", "Solicitando permisos nativos: $permissionsToRequest")
                    requestWebPermissionsLauncher.launch(permissionsToRequest.toTypedArray())
                }

                // 3. Si no pedimos ni concedimos nada (ej. pide AUDIO_CAPTURE),
                //    llama a deny() para evitar que se cuelgue.
                if (permissionsToGrant.isEmpty() && permissionsToRequest.isEmpty()) {
                    Log.w("WebPerms", "Denegando recursos desconocidos o no manejados.")
                    // A request left without grant or deny would stay pending on the page.
                    request.deny()
                }
            }

        }

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        // --- Asegurar que las cookies de sesión se guarden ---
        CookieManager.getInstance().setAcceptCookie(true)

        // Exposed as window.AndroidApp to every page loaded in this WebView. retryConnection
        // checks the current URL itself.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidApp")
    }

    // Comprueba que el origen pertenece al portal web
    private fun isPortalOrigin(origin: Uri?): Boolean {
        val portal = Uri.parse(BASE_URL)
        return origin != null &&
                origin.scheme.equals(portal.scheme, ignoreCase = true) &&
                origin.host.equals(portal.host, ignoreCase = true) &&
                origin.port == portal.port
    }

    private fun checkIfDoneLoading() {
        if (isPageLoaded && isTimerFinished) {
            // Leaving initial-load mode makes later navigations skip URL validation and the error
            // redirects.
            isInitialLoad = false // ¡Carga inicial completada!
            showWebView()
        }
    }

    private fun showSplash() {
        layoutSplash.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
        webView.visibility = View.INVISIBLE
    }

    private fun showError() {
        // onPageFinished and onReceivedError then stop treating loads as the initial one. Only a
        // retry re-enters that mode.
        isInitialLoad = false
        layoutSplash.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
    }

    private fun showWebView() {
        layoutSplash.visibility = View.GONE
        layoutError.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    // --- Guardar estado de sesión ---
    private fun saveUserSessionState(isLoggedIn: Boolean) {
        val sharedPref = getSharedPreferences("UserSession", Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putBoolean("IS_LOGGED_IN", isLoggedIn)
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so LoginActivity reads the new value immediately.
            apply()
        }
    }

    // --- Limpiar cookies y sesión ---
    fun performLogout() {
        Log.d("Logout", "Logout detectado desde la URL web.")

        // 1. Actualiza SharedPreferences
        saveUserSessionState(false)

        // 2. Limpia las cookies de la WebView
        CookieManager.getInstance().removeAllCookies(null)
        // Writes the cookie removal to storage now, so it holds if the process ends right after.
        CookieManager.getInstance().flush() // Asegura que se guarden los cambios

        // 3. Redirige a LoginActivity
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    companion object {
        // android.webkit.PermissionRequest has no constants for these two web resources.
        private const val RESOURCE_NOTIFICATIONS = "android.webkit.resource.NOTIFICATIONS"
        private const val RESOURCE_GEOLOCATION = "android.webkit.resource.GEOLOCATION"
    }

    // JavaScript: clase para el botón (para el HTML local)
    private class WebAppInterface(private val activity: MainActivity) {
        @JavascriptInterface
        fun retryConnection() {
            Log.d("WebAppInterface", "¡Botón Reintentar (HTML) pulsado!")
            activity.runOnUiThread {
                // Solo la página local de error puede pedir la recarga
                val currentUrl = activity.webView.url
                // Pages outside the app's assets can call this method, but only an asset page
                // triggers the reload.
                if (currentUrl != null && currentUrl.startsWith("file:///android_asset/")) {
                    // Llama a la función de recarga
                    activity.startLoadingProcess()
                }
            }
        }
    }
}
