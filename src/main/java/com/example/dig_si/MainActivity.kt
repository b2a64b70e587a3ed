/*
 * Hosts one web app in a WebView and connects it to device features: native microphone recording,
 * camera and location permissions, file picking and fullscreen video. onCreate requests Android
 * permissions, exposes a JavaScript bridge object and loads the app URL. The page starts and stops
 * recording through the bridge, and the activity answers by calling global page functions through
 * evaluateJavascriptInWebView. A WebView media request that needs a missing Android permission is
 * held in two fields until onRequestPermissionsResult grants or denies it. Bridge calls,
 * geolocation prompts and media permission requests are honoured only for pages with the app URL's
 * scheme, host and port.
 */
package com.example.dig_si

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the bridge is added and the page loads. The bridge, the page
     * callbacks and the chrome-client code all read it afterwards.
     */
    private lateinit var webView: WebView
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * The WebView's pending file-chooser callback, kept from onShowFileChooser until the launcher
     * result arrives. It is answered once, with a URI array or null, and then set to null so it
     * never gets a second value.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer, because registerForActivityResult has to run before the
     * activity starts. A multi-select result uses clipData: three picked files give an array of
     * three URIs. A single pick without clipData gives a one-element array. A cancel or empty
     * result gives null, which the WebView treats as no selection.
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (fileChooserCallback == null) { return@registerForActivityResult }
        val results = if (result.resultCode == RESULT_OK) {
            val data = result.data
            data?.clipData?.let { clipData -> Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri } }
                ?: data?.data?.let { uri: Uri -> arrayOf(uri) }
        } else { null }
        Log.d(TAG, "File chooser result: ${results?.joinToString() ?: "null"}")
        fileChooserCallback?.onReceiveValue(results)
        fileChooserCallback = null
    }
    /**
     * The fullscreen view handed over by the page. It is non-null only while fullscreen is shown,
     * and onShowCustomView and onBackPressed test this.
     */
    private var customView: View? = null
    /**
     * Must be told when the fullscreen view goes away, so that the WebView can restore the page's
     * own view.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    // Variabili per la registrazione audio nativa
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Temp file in cacheDir that the recorder writes to. It is deleted after its bytes are sent to
     * the page, or on a failed start or stop.
     */
    private var audioFile: File? = null

    /**
     * A WebView media request that is waiting for the Android permission dialog. Only one is kept
     * at a time, and both fields are cleared when the dialog result is handled.
     */
    private var currentWebViewPermissionRequest: PermissionRequest? = null
    private var requestedWebViewResources: Array<String>? = null

    companion object {
        /**
         * Log tag; the two request codes below decide which branch of onRequestPermissionsResult
         * runs.
         */
        private const val TAG = "MainActivityDigSi"
        private const val GENERAL_PERMISSIONS_REQUEST_CODE = 100
        private const val WEBVIEW_SPECIFIC_PERMISSION_REQUEST_CODE = 101
        /**
         * The page loaded at start and the reference origin for isAppOrigin.
         */
        private const val APP_URL = "https://webapp.example/"
    }

    private fun isAppOrigin(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        val app = Uri.parse(APP_URL)
        return uri.scheme == app.scheme && uri.host == app.host && uri.port == app.port
    }

    // Classe interna per l'interfaccia JavaScript
    inner class WebAppInterface(private val context: Context) {
        /**
         * Visible to page script as AndroidInterface.startNativeAudioRecording(). Bridge methods
         * run on a WebView background thread, so the work is posted to the UI thread. The page's
         * current URL is checked there, when the block runs.
         */
        @JavascriptInterface
        fun startNativeAudioRecording() {
            runOnUiThread {
                if (isAppOrigin(webView.url)) startRecording()
                else Log.w(TAG, "startNativeAudioRecording ignorato per origine: ${webView.url}")
            }
        }
        /**
         * Counterpart of the start method, with the same UI-thread posting and origin check.
         */
        @JavascriptInterface
        fun stopNativeAudioRecording() {
            runOnUiThread {
                if (isAppOrigin(webView.url)) stopRecording()
                else Log.w(TAG, "stopNativeAudioRecording ignorato per origine: ${webView.url}")
            }
        }
    }

    /**
     * Permissions are requested before the WebView is set up. promptEnableGps may open the
     * location settings screen on top of this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        WebView.setWebContentsDebuggingEnabled(true)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        checkAndRequestGeneralPermissions()
        promptEnableGps()

        webView = findViewById(R.id.webView)
        setupWebViewSettings()
        setupWebViewClients()
        // addJavascriptInterface only affects pages loaded after the call, so it must come before
        // loadUrl.
        webView.addJavascriptInterface(WebAppInterface(this), "AndroidInterface")
        webView.loadUrl(APP_URL)
    }

    // --- Metodi per la registrazione audio nativa ---
    private fun startRecording() {
        // Checked at call time, because the user may have denied RECORD_AUDIO at startup. The page
        // always hears the outcome: onNativeRecordingStarted, or onNativeRecordingFailed with a
        // reason code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Tentativo di registrazione senza permesso RECORD_AUDIO.")
            Toast.makeText(this, "Permesso di registrazione non concesso.", Toast.LENGTH_SHORT).show()
            evaluateJavascriptInWebView("onNativeRecordingFailed('permission_denied')")
            return
        }

        // A second start without a stop releases the running recorder and drops its temp file.
        releaseRecorderAndDeleteFile()

        try {
            // createTempFile inserts a generated part between prefix and suffix, giving a name
            // such as audio_note_<digits>.webm.
            audioFile = File.createTempFile("audio_note_", ".webm", cacheDir)
        } catch (e: IOException) {
            Log.e(TAG, "Impossibile creare il file audio temporaneo", e)
            Toast.makeText(this, "Errore di archiviazione.", Toast.LENGTH_SHORT).show()
            evaluateJavascriptInWebView("onNativeRecordingFailed('storage_error')")
            return
        }

        // API 31 and later use the context-taking constructor; older versions use the deprecated
        // no-argument one.
        mediaRecorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()

        // MediaRecorder needs this order: source, then output format, then encoder, then output
        // file, all before prepare(). WebM with Opus matches the 'audio/webm' type later sent to
        // the page.
        mediaRecorder?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.WEBM)
            setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
            setOutputFile(audioFile?.absolutePath)

            try {
                prepare()
                start()
                Log.i(TAG, "Registrazione audio nativa avviata. File: ${audioFile?.absolutePath}")
                Toast.makeText(this@MainActivity, "Registrazione avviata...", Toast.LENGTH_SHORT).show()

                // Notifica il WebView che la registrazione è partita
                evaluateJavascriptInWebView("onNativeRecordingStarted()")

            } catch (e: Exception) {
                Log.e(TAG, "MediaRecorder prepare() o start() fallito", e)
                // Releases the half-configured recorder and deletes the empty file, so the next
                // start begins from a clean state.
                releaseRecorderAndDeleteFile()
                Toast.makeText(this@MainActivity, "Errore nell'avvio della registrazione.", Toast.LENGTH_SHORT).show()
                evaluateJavascriptInWebView("onNativeRecordingFailed('recorder_start_failed')")
            }
        }
    }

    private fun stopRecording() {
        // If nothing is recording, the call only logs, and no callback reaches the page.
        if (mediaRecorder == null) {
            Log.w(TAG, "stopRecording chiamato ma mediaRecorder è null.")
            return
        }

        // stop() finalizes the file. The recorder is then released and cleared before the file is
        // read, so its bytes are complete.
        try {
            mediaRecorder?.stop()
            mediaRecorder?.release()
            mediaRecorder = null
            Log.i(TAG, "Registrazione audio nativa fermata.")
            Toast.makeText(this, "Registrazione completata.", Toast.LENGTH_SHORT).show()

            audioFile?.let {
                // The whole file is read into memory. Base64 grows it by 4/3, so 30,000 bytes
                // become a 40,000-character string. NO_WRAP leaves out line breaks, keeping the
                // data as one unbroken token inside the JavaScript template literal.
                val audioBytes = it.readBytes()
                val base64Audio = Base64.encodeToString(audioBytes, Base64.NO_WRAP)
                Log.d(TAG, "File audio (${audioBytes.size} bytes) convertito in Base64.")

                // Invia i dati al WebView passando il Base64
                evaluateJavascriptInWebView("onNativeRecordingFinished('audio/webm', `$base64Audio`)")

                // The temp file is removed once its data has been handed to the page. The
                // audioFile field still points at that path until the next start replaces it.
                it.delete()
            }

        } catch (e: RuntimeException) {
            // stop() throws a RuntimeException when no audio was captured yet, or an
            // IllegalStateException when the recorder is in the wrong state. Both drop the recorder and file.
            Log.e(TAG, "MediaRecorder stop() fallito.", e)
            releaseRecorderAndDeleteFile()
            evaluateJavascriptInWebView("onNativeRecordingFailed('recorder_stop_failed')")
        }
    }

    /**
     * Can be called in any state: it works with no recorder and no file. Releasing a running
     * recorder ends it without finalizing the output, and the file is then deleted.
     */
    private fun releaseRecorderAndDeleteFile() {
        mediaRecorder?.release()
        mediaRecorder = null
        audioFile?.delete()
    }

    // Funzione helper per eseguire JavaScript in modo sicuro dal thread UI
    private fun evaluateJavascriptInWebView(script: String) {
        // runOnUiThread runs the block at once when already on the UI thread, so calls reach the
        // page in the order they were made. The null callback means values returned by the page
        // are ignored.
        runOnUiThread {
            webView.evaluateJavascript(script, null)
        }
    }
    // --- Fine metodi registrazione ---

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebViewSettings() {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // With multiple windows off, window.open and target=_blank links load in this same
            // WebView, not in a new window.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
            setGeolocationEnabled(true)
            // Lets page media play without a user tap.
            mediaPlaybackRequiresUserGesture = false
            // Together with overview mode, this scales pages to fit the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
        }
    }

    private fun setupWebViewClients() {
        webView.webViewClient = object : WebViewClient() {
            // Returning the default lets the WebView load every URL itself, including other
            // origins. The origin checks elsewhere decide what such pages can use.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                Log.d(TAG, "WebViewClient - shouldOverrideUrlLoading: ${request?.url}")
                return super.shouldOverrideUrlLoading(view, request)
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "WebViewClient - onPageStarted: $url")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "WebViewClient - onPageFinished: $url")
                // Notifica al WebView che l'interfaccia nativa è pronta
                evaluateJavascriptInWebView("onNativeInterfaceReady()")
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.e(TAG, "WebViewClient - onReceivedError: ${error?.errorCode} - ${error?.description} for URL ${request?.url}")
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // A second show request while fullscreen is active closes the current view and does
            // not show the new one. Otherwise the view is laid over the whole decor view, system
            // bars are hidden but can be revealed by a swipe, and the screen is kept on.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (customView != null) {
                    onHideCustomView()
                    return
                }
                customView = view
                customViewCallback = callback
                (window.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                WindowInsetsControllerCompat(window, window.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "WebChromeClient - onShowCustomView")
            }

            // Reverses every step of onShowCustomView and tells the WebView through the saved
            // callback. onBackPressed also calls it.
            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(customView)
                customViewCallback?.onCustomViewHidden()
                customView = null
                customViewCallback = null
                WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d(TAG, "WebChromeClient - onHideCustomView")
            }

            // There are three outcomes: another origin is denied; the app origin is allowed if
            // ACCESS_FINE_LOCATION is held; otherwise the request is denied and a toast is shown.
            // retain=false makes the WebView ask again the next time.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                Log.d(TAG, "WebChromeClient - onGeolocationPermissionsShowPrompt for origin: $origin")
                if (!isAppOrigin(origin)) {
                    callback.invoke(origin, false, false)
                    Log.w(TAG, "Geolocation permission denied to WebView for origin: $origin")
                } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false)
                    Log.i(TAG, "Geolocation permission granted to WebView (Android perm already exists).")
                } else {
                    callback.invoke(origin, false, false)
                    Log.w(TAG, "Geolocation permission denied to WebView (Android perm missing).")
                    Toast.makeText(this@MainActivity, "Permesso di localizzazione app mancante.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                Log.d(TAG, "WebChromeClient - onShowFileChooser")
                // Any earlier pending callback gets null first, so each callback receives exactly
                // one answer. Returning true means this code will answer the new callback; false
                // leaves it unused.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                return try {
                    if (intent != null) { fileChooserLauncher.launch(intent); true }
                    else { fileChooserCallback = null; false }
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot open file chooser", e)
                    Toast.makeText(this@MainActivity, "Impossibile aprire il selettore file.", Toast.LENGTH_SHORT).show()
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                    false
                }
            }

            // Only video capture is matched against an Android permission (CAMERA). Other
            // resources add no Android check and are granted along with the rest. For example,
            // [video, audio] without CAMERA asks for CAMERA and then grants both, or denies both.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) {
                    Log.w(TAG, "WebChromeClient - onPermissionRequest: null request.")
                    return
                }
                if (!isAppOrigin(request.origin?.toString())) {
                    Log.w(TAG, "WebChromeClient - onPermissionRequest denied for origin: ${request.origin}")
                    request.deny()
                    return
                }
                val requestedResources = request.resources
                Log.i(TAG, "WebChromeClient - onPermissionRequest for resources: ${requestedResources.joinToString()}")

                val androidPermissionsToRequest = mutableListOf<String>()

                for (resource in requestedResources) {
                    when (resource) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                            Log.d(TAG, "WebView requests RESOURCE_VIDEO_CAPTURE")
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                androidPermissionsToRequest.add(Manifest.permission.CAMERA)
                            }
                        }
                    }
                }

                // The request is held and the dialog shown; the grant or deny happens in
                // onRequestPermissionsResult.
                if (androidPermissionsToRequest.isNotEmpty()) {
                    Log.i(TAG, "Requesting Android permissions for WebView: ${androidPermissionsToRequest.joinToString()}")
                    currentWebViewPermissionRequest = request
                    requestedWebViewResources = requestedResources
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        androidPermissionsToRequest.toTypedArray(),
                        WEBVIEW_SPECIFIC_PERMISSION_REQUEST_CODE
                    )
                } else {
                    Log.i(TAG, "All necessary Android permissions already granted for WebView. Granting request for: ${requestedResources.joinToString()}")
                    // Grants exactly the resources the page asked for.
                    request.grant(requestedResources)
                }
            }
        }
    }

    /**
     * Asks only for the permissions not yet held. If all are already held and location is on, the
     * location is read at once. Otherwise this happens in the permission result, when fine
     * location is granted.
     */
    private fun checkAndRequestGeneralPermissions() {
        val permissionsNeeded = mutableListOf<String>()
        val generalPermissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        )

        for (permission in generalPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission)
            }
        }

        if (permissionsNeeded.isNotEmpty()) {
            Log.i(TAG, "Requesting general permissions: ${permissionsNeeded.joinToString()}")
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), GENERAL_PERMISSIONS_REQUEST_CODE)
        } else {
            Log.i(TAG, "All general permissions already granted.")
            if (isGpsEnabled()) getCurrentLocation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "onRequestPermissionsResult - requestCode: $requestCode")

        when (requestCode) {
            GENERAL_PERMISSIONS_REQUEST_CODE -> {
                // An empty grantResults, as when the dialog is dismissed, skips the loop. Each
                // denied permission gets its own toast.
                for (i in grantResults.indices) {
                    val permissionName = permissions[i]
                    val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        Log.i(TAG, "General permission $permissionName GRANTED")
                        if (permissionName == Manifest.permission.ACCESS_FINE_LOCATION && isGpsEnabled()) {
                            getCurrentLocation()
                        }
                    } else {
                        Log.w(TAG, "General permission $permissionName DENIED")
                        Toast.makeText(this, "Permesso $permissionName negato", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            WEBVIEW_SPECIFIC_PERMISSION_REQUEST_CODE -> {
                val currentRequest = currentWebViewPermissionRequest
                val resourcesFromWebView = requestedWebViewResources
                if (currentRequest == null || resourcesFromWebView == null) {
                    Log.e(TAG, "WebView request or resources are null in callback.")
                    return
                }
                // Only the first result is checked. CAMERA is the only permission
                // onPermissionRequest ever requests, so it covers the whole list. An empty result
                // counts as denied.
                val allPermissionsGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (allPermissionsGranted) {
                    Log.i(TAG, "Android permission for WebView GRANTED. Granting WebView request.")
                    currentRequest.grant(resourcesFromWebView)
                } else {
                    Log.w(TAG, "Android permission for WebView DENIED. Denying WebView request.")
                    currentRequest.deny()
                }
                // Cleared after either answer, so a later dialog result cannot reuse this request.
                currentWebViewPermissionRequest = null
                requestedWebViewResources = null
            }
        }
    }

    /**
     * Does nothing without ACCESS_FINE_LOCATION. lastLocation returns the cached last fix, which
     * can be null even with location on. The coordinates are only logged and shown in a toast, not
     * passed to the page.
     */
    private fun getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (isGpsEnabled()) {
                @SuppressLint("MissingPermission")
                val locationResult = fusedLocationClient.lastLocation
                locationResult.addOnSuccessListener { location: Location? ->
                    if (location != null) { Log.i(TAG, "Location found: Lat ${location.latitude}, Lon ${location.longitude}")
                        Toast.makeText(this, "Lat: ${location.latitude}, Lon: ${location.longitude}", Toast.LENGTH_SHORT).show()
                    } else { Log.w(TAG, "Last known location is null.") }
                }.addOnFailureListener { e: Exception -> Log.e(TAG, "Error getting location", e) }
            } else { Toast.makeText(this, "GPS non attivo.", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * True if either provider is on. For example, GPS off but network location on still returns
     * true.
     */
    private fun isGpsEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Opens the system location settings; no result comes back to this activity.
     */
    private fun promptEnableGps() {
        if (!isGpsEnabled()) {
            Toast.makeText(this, "Per favore, abilita il GPS/Servizi di Localizzazione.", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    /**
     * Back first leaves fullscreen, then goes back in WebView history, and only then falls back to
     * the default behaviour.
     */
    override fun onBackPressed() {
        if (customView != null) {
            webView.webChromeClient?.onHideCustomView()
        } else if (webView.canGoBack()) { webView.goBack()
        } else { super.onBackPressed() }
    }

    /**
     * A recorder still active when the activity stops is released without stop(), so the page gets
     * no finished or failed callback. A later stop call finds null and only logs.
     */
    override fun onStop() {
        super.onStop()
        // Rilascia il MediaRecorder se ancora attivo
        if (mediaRecorder != null) {
            Log.w(TAG, "Rilascio MediaRecorder in onStop per prevenire crash.")
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }
}
