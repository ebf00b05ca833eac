/*
 * Gives a WebView page two calls into MainActivity: JavaScript can open a link in an outside app,
 * or close the app.
 */
package com.priteren.juniorparent

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.priteren.juniorparent.api.APIUrl
import kotlin.system.exitProcess

class JsApi(private val activity: MainActivity) {

    @JavascriptInterface
    fun setOutLink(out_link: Any): String {
        var webintent = Intent()
        webintent.action = Intent.ACTION_VIEW
        var data: Uri = if (out_link.toString().contains("http")) {
            Uri.parse(out_link.toString())
        } else {
            Uri.parse("https://" + APIUrl().domain + out_link)

        }

        webintent.data = data
        activity.startActivity(webintent)
        return "success"
    }

    @JavascriptInterface
    fun appExit(msg:Any) {

        activity.finish()
        exitProcess(0)

    }


}
