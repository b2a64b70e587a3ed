/*
 * Robolectric tests that start MainActivity from its launch intent and check what it does: the
 * page its WebView loads, the scripts it evaluates, its toasts, permission requests, started
 * activities and window flags. Each test builds a fresh activity through launch or start, which
 * first grants the chosen runtime permissions on the shadow application. Helpers reach the
 * WebView's shadow for the last evaluated script, the chrome client and the object registered as
 * "AndroidInterface". The MediaRecorder shadow makes stop() throw until bytes exist in the output
 * file, so a recording test must write to that file before stopping.
 */
package com.example.dig_si

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The shadow listed here replaces MediaRecorder in every test of the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecorderNeedingAudio::class])
class MainActivityTest {
    /** As on a device, stop() throws a RuntimeException while no audio has reached the output file. */
    @Implements(MediaRecorder::class)
    class RecorderNeedingAudio : ShadowMediaRecorder() {
        /**
         * File.length() returns 0 for a file that does not exist as well as for an empty one, so
         * stop() throws in both cases.
         */
        @Implementation
        override fun stop() = if (File(outputPath).length() == 0L) throw RuntimeException("no audio") else super.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The URL the activity is expected to load; tests also use it as the app's own origin.
     */
    private val appUrl = "https://webapp.example/"
    /**
     * setFix feeds fixes through this manager's shadow, and the activity's location read is
     * expected to answer from it.
     */
    private val locationManager = app.getSystemService(LocationManager::class.java)

    private val allPermissions = arrayOf(CAMERA, ACCESS_FINE_LOCATION, RECORD_AUDIO)

    /**
     * Grants add to the shadow application's permissions, and anything left out stays denied;
     * setup() then runs create, start and resume.
     */
    private fun launch(vararg granted: String = allPermissions): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(*granted)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun start(vararg granted: String = allPermissions) = launch(*granted).get()
    private fun Activity.webView() = findViewById<WebView>(R.id.webView)!!
    private fun Activity.lastScript() = shadowOf(webView()).lastEvaluatedJavascript
    private fun Activity.chrome() = shadowOf(webView()).webChromeClient
    /**
     * The cast fails the test if the bridge is not a MainActivity.WebAppInterface.
     */
    private fun Activity.bridge() = shadowOf(webView()).getJavascriptInterface("AndroidInterface") as MainActivity.WebAppInterface

    /**
     * The fix is stamped with the current time, so it counts as GPS's last-known location; call
     * this before start(), because the startup location read happens during setup.
     */
    private fun setFix(lat: Double, lon: Double) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
    }

    /**
     * A null answer means neither grant() nor deny() has been called yet.
     */
    private class PageRequest(private val origin: String, private val res: Array<String>) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = res
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun launcherStartsWebAppWithBridge() {
        val webView = start().webView()
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))
    }

    @Test
    fun finishedPageIsToldInterfaceIsReady() {
        val activity = start()
        // The test calls onPageFinished on the client the activity installed, then checks the
        // script the activity evaluates in answer.
        shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), appUrl)
        assertEquals("onNativeInterfaceReady()", activity.lastScript())
    }

    @Test
    fun startUpAsksMissingPermissionsAndActsOnAnswers() {
        setFix(45.5, 9.25)
        // With only CAMERA granted, the startup request (code 100) lists just the two missing
        // permissions, in this order.
        val activity = start(CAMERA)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(100, asked.requestCode)
        assertEquals(listOf(ACCESS_FINE_LOCATION, RECORD_AUDIO), asked.requestedPermissions.toList())

        // Location is granted on the shadow before the result arrives, so the activity's location
        // read can succeed; RECORD_AUDIO is reported denied, which should give a toast naming it.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // Idling the main looper runs the posted work, including the location result, before the
        // toasts are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Permesso $RECORD_AUDIO negato"))
        assertTrue(ShadowToast.showedToast("Lat: 45.5, Lon: 9.25"))
    }

    @Test
    fun providersOffOpenLocationSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With both providers off, the activity is expected to show a toast and open the location
        // settings screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = start()
        assertTrue(ShadowToast.showedToast("Per favore, abilita il GPS/Servizi di Localizzazione."))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun lastKnownFixIsShown() {
        setFix(41.9, 12.5)
        start()
        assertEquals("Lat: 41.9, Lon: 12.5", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingIsHandedToPageAsBase64() {
        val activity = start()
        activity.bridge().startNativeAudioRecording()
        // Nothing was written to the output file, so the shadow's stop() throws and the page is
        // told 'recorder_stop_failed'.
        activity.bridge().stopNativeAudioRecording()
        assertEquals("onNativeRecordingFailed('recorder_stop_failed')", activity.lastScript())

        activity.bridge().startNativeAudioRecording()
        // A second start while a recording is running is expected to leave one recording and one
        // file.
        activity.bridge().startNativeAudioRecording()
        assertEquals("onNativeRecordingStarted()", activity.lastScript())
        // single() fails the test if no cache file or more than one matches.
        val file = activity.cacheDir.listFiles()!!.single { it.name.startsWith("audio_note_") && it.name.endsWith(".webm") }
        file.writeBytes(byteArrayOf(1, 2, 3))

        activity.bridge().stopNativeAudioRecording()
        // The bytes 01 02 03 form the bit groups 000000 010000 001000 000011, which are A, Q, I, D
        // in Base64; the file is expected to be deleted afterwards.
        assertEquals("onNativeRecordingFinished('audio/webm', `AQID`)", activity.lastScript())
        assertFalse(file.exists())
    }

    @Test
    fun recordingNeedsPermissionAndAppOrigin() {
        // RECORD_AUDIO is left out, so the bridge should report 'permission_denied'.
        val denied = start(CAMERA, ACCESS_FINE_LOCATION)
        denied.bridge().startNativeAudioRecording()
        assertEquals("onNativeRecordingFailed('permission_denied')", denied.lastScript())

        val foreign = start()
        foreign.webView().loadUrl("https://other.example/")
        foreign.bridge().startNativeAudioRecording()
        // After loading another origin, the bridge call evaluates no script at all.
        assertNull(foreign.lastScript())
    }

    @Test
    fun stopAfterActivityStopsHandsNothing() {
        val controller = launch()
        controller.get().bridge().startNativeAudioRecording()
        // Once the activity is paused and stopped, the later stop call is expected to hand the
        // page nothing, so the last script is still the start notice.
        controller.pause().stop()
        controller.get().bridge().stopNativeAudioRecording()
        assertEquals("onNativeRecordingStarted()", controller.get().lastScript())
    }

    @Test
    fun pagePermissionRequestsFollowOriginAndCamera() {
        val activity = start()
        val foreign = PageRequest("https://other.example", arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        activity.chrome().onPermissionRequest(foreign)
        // A page from another origin is denied even for audio capture.
        assertEquals("denied", foreign.answer)

        val audio = PageRequest(appUrl, arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        activity.chrome().onPermissionRequest(audio)
        assertEquals("granted", audio.answer)

        for ((result, expected) in listOf(PERMISSION_GRANTED to "granted", PERMISSION_DENIED to "denied")) {
            val asking = start()
            // CAMERA is withdrawn after start(), so a video request makes the activity ask for it
            // with code 101 and hold its answer until the result arrives.
            shadowOf(app).denyPermissions(CAMERA)
            val video = PageRequest(appUrl, arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            asking.chrome().onPermissionRequest(video)
            val asked = shadowOf(asking).lastRequestedPermission
            assertEquals(101, asked.requestCode)
            assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())
            assertNull(video.answer)
            asking.onRequestPermissionsResult(101, asked.requestedPermissions, intArrayOf(result))
            assertEquals(expected, video.answer)
        }
    }

    @Test
    fun geolocationOnlyForAppOriginWithFineLocation() {
        val answers = mutableListOf<String>()
        // The lambda converts to the geolocation callback; the expected lists show retain is false
        // in every case.
        val record = { origin: String, allow: Boolean, retain: Boolean -> answers.add("$origin $allow $retain"); Unit }
        val chrome = start().chrome()
        chrome.onGeolocationPermissionsShowPrompt(appUrl, record)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", record)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(appUrl, record)
        assertEquals(listOf("$appUrl true false", "https://other.example/ false false", "$appUrl false false"), answers)
    }

    @Test
    fun fileChooserHandsPicksToPage() {
        val activity = start()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        // The cases are a single data URI, a two-item ClipData, and a cancelled pick, which should
        // hand null to the page.
        val cases = listOf(Intent().setData(a) to listOf(a), Intent().apply { clipData = clip } to listOf(a, b), null to null)
        for ((data, expected) in cases) {
            // The empty list differs from null, so a callback that never runs leaves it unequal to
            // the expected value.
            var got: List<Uri>? = listOf()
            assertTrue(activity.chrome().onShowFileChooser(activity.webView(), { got = it?.toList() }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            // receiveResult delivers the result to the activity for the chooser intent it started.
            shadowOf(activity).receiveResult(chooser, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            assertEquals(expected, got)
        }

        var pending: List<Uri>? = listOf()
        activity.chrome().onShowFileChooser(activity.webView(), { pending = it?.toList() }, params)
        // Opening a second chooser while one is pending is expected to answer the first callback
        // with null.
        activity.chrome().onShowFileChooser(activity.webView(), { }, params)
        assertNull(pending)
    }

    @Test
    fun fullscreenThenHistoryThenCloseOnBack() {
        val activity = start()
        val video = View(activity)
        var hidden = false
        activity.chrome().onShowCustomView(video) { hidden = true }
        // The fullscreen view hangs on the decor view, and the screen is kept on while it shows.
        assertSame(activity.window.decorView, video.parent)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Back while fullscreen is expected to run the hide callback, detach the view and clear
        // the flag, without finishing.
        activity.onBackPressed()
        assertTrue(hidden)
        assertNull(video.parent)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertFalse(activity.isFinishing)

        // Two history entries let the WebView go back, so the next back press calls goBack once.
        shadowOf(activity.webView()).apply { pushEntryToHistory(appUrl); pushEntryToHistory(appUrl + "page") }
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)

        // This third back press is expected to finish the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
