/*
 * Opens the web app in a DWebView, signing in with a token from the launching Intent, and sizes
 * the view to the largest 16:9 box the screen holds. A WebViewClient then screens each navigation:
 * offline ones are blocked with an alert, flagged or foreign links go to another app, login pages
 * return to LoginActivity, and the video view is shown only for two list pages.
 */
package com.priteren.juniorparent

import android.annotation.SuppressLint
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.priteren.juniorparent.api.APIUrl
import wendu.dsbridge.DWebView
import kotlin.math.floor

class MainActivity : AppCompatActivity() {
    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val dWebView = findViewById<DWebView>(R.id.dwebview)
        val videoView = findViewById<VideoView>(R.id.videoView)

        // A missing extra is interpolated as the text null in the query.
        val token = intent.getStringExtra("token")
        val apiUrl = APIUrl()
        val url = "https://${apiUrl.domain}/app-login/check?t=${token}"

        dWebView.loadUrl(url)
        dWebView.addJavascriptObject(JsApi(this), null)

        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)

        var w_screen = dm.widthPixels
        var h_screen = dm.heightPixels

        // Fit a 16:9 area inside the screen
        var w_set = floor((h_screen / 9 * 16).toDouble()).toFloat()
        // Divisions run on Int first, so they truncate and floor changes nothing; a 1080x2340
        // screen gives w_set 2340/9*16 = 4160 and h_set 1080/16*9 = 603.
        var h_set = floor((w_screen / 16 * 9).toDouble()).toFloat()


        // Keep the candidate width if it fits, else rebuild the width from the candidate height:
        // 4160 exceeds 1080, so w_set = 603/9*16 = 1072, giving 1072x603.
        if (w_set <= w_screen) {
            h_set =  floor((w_set / 16 * 9).toDouble()).toFloat()
        } else {
            w_set = floor((h_set / 9 * 16).toDouble()).toFloat()
        }


        val webParams = dWebView.layoutParams
        webParams.width = w_set.toInt()
        webParams.height = h_set.toInt()
        dWebView.layoutParams = webParams

        dWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Returning true cancels the navigation, leaving the current page in place behind
                // the alert.
                if (!isOnline()) {
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage("請確認您的網路連線")
                        .show()

                    return true
                }

                if (url.contains("app/teaching-teacher-list-view") || url.contains("app/teaching-live-list-view")) {
                    videoView.visibility = View.VISIBLE
                } else {
                    videoView.visibility = View.INVISIBLE
                }

                // A webout=1 link opens outside the app even on the app host, since this test
                // comes before the host check.
                if (url.contains("webout=1")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    return true
                }

                // This branch does not return, so execution continues to the loadUrl below.
                if (url.contains("app-login/index") || url.contains("auth/login")) {
                    val intent = Intent(this@MainActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                } else if (!isAppHost(url)) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    return true
                }

                view.loadUrl(url)
                return false
            }
        }
    }

    /**
     * Compares the exact host case-insensitively, so subdomains count as foreign; a URL without a
     * host yields false.
     */
    private fun isAppHost(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host.equals(APIUrl().domain, ignoreCase = true)
    }

    /**
     * Counts a cellular, Wi-Fi or Ethernet transport on the active network as online, without
     * checking internet reachability; before API 23 it uses NetworkInfo.isConnected instead.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                return when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        true
                    }
                    else -> false
                }
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return false
            return activeNetworkInfo.isConnected
        }
        return false
    }
}
