/*
 * Host used for WebView URLs, host checks and the Retrofit base URL.
 */
package com.priteren.juniorparent.api

class APIUrl {
    var domain = "api.example"
}
