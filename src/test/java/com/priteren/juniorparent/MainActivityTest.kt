/*
 * Checks how MainActivity's web view routes URLs. It starts on the login check page carrying the
 * token from the intent. Each test feeds URLs straight to the view's WebViewClient and reads where
 * they went. true means the activity handled the URL itself: opening it outside, returning to
 * login or showing the offline alert. false means the page loads in the view. The last test calls
 * the bridge interface the way a page script would.
 */
package com.priteren.juniorparent

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wendu.dsbridge.DWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The token "T1" passed in start() shows up here as the t query parameter.
     */
    private val check = "https://api.example/app-login/check?t=T1"
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    private fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.putExtra("token", "T1"))
            .setup().get()
        web = activity.findViewById(R.id.dwebview)
    }

    @Suppress("DEPRECATION")
    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    /**
     * Asserts the URL was taken over and handed to another app as an ACTION_VIEW intent carrying
     * the same URI.
     */
    private fun assertOpensOutside(url: String) {
        assertTrue(route(url))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(Uri.parse(url), next.data)
    }

    @Test
    fun loadsTheCheckPageWithTheToken() {
        start()
        assertEquals(check, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun offlineShowsTheAlertAndKeepsThePage() {
        start()
        goOffline()
        assertTrue(route("https://api.example/app/home"))
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("請確認您的網路連線", alert.findViewById<TextView>(android.R.id.message).text)
        // The last loaded URL is still the check page, so offline the route shows the alert
        // instead of loading anything.
        assertEquals(check, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun videoViewShowsOnlyOnTeachingListPages() {
        start()
        val video = activity.findViewById<View>(R.id.videoView)
        // Live-list and teacher-list pages show the video view; any other page hides it as
        // INVISIBLE, not GONE.
        route("https://api.example/app/teaching-live-list-view")
        assertEquals(View.VISIBLE, video.visibility)
        route("https://api.example/app/home")
        assertEquals(View.INVISIBLE, video.visibility)
        route("https://api.example/app/teaching-teacher-list-view")
        assertEquals(View.VISIBLE, video.visibility)
    }

    @Test
    fun weboutAndForeignHostsOpenOutside() {
        start()
        // A webout query parameter sends even an own-host page outside, and a subdomain of the
        // host counts as foreign.
        assertOpensOutside("https://api.example/app/file?webout=1")
        assertOpensOutside("https://sub.api.example/app/home")
    }

    @Test
    fun loginPagesGoBackToLogin() {
        start()
        route("https://api.example/app-login/index")
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownHostPagesLoadInTheView() {
        start()
        // The host differs from the check page's only in letter case, so host matching ignores
        // case and the page stays in the view.
        assertFalse(route("https://API.example/app/home"))
        assertEquals("https://API.example/app/home", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pageScriptsReachJsApiThroughTheBridge() {
        start()
        val bridge = shadowOf(web).getJavascriptInterface("dsbridge") as DWebView.Bridge
        // A relative path is resolved against the app's host before it opens outside; an absolute
        // URL on another host opens as given. Either way the bridge answers "success".
        assertEquals("success", bridge.call("setOutLink", "/news/1"))
        assertEquals(Uri.parse("https://api.example/news/1"), shadowOf(activity).nextStartedActivity.data)
        assertEquals("success", bridge.call("setOutLink", "http://other.example/a"))
        assertEquals(Uri.parse("http://other.example/a"), shadowOf(activity).nextStartedActivity.data)
    }
}
