/*
 * Request body for parentLogin; Gson omits fields left null by default.
 */
package com.priteren.juniorparent.api

class LoginPost {
    var enc_uid: String? = null
    var domain: String? = null
    var device_id: Int? = null
}
