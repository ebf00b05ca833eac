package com.priteren.juniorparent.api

/**
 * The answer to parentLogin; property names are the JSON keys.
 */
class ParentLogin {
    var message: String? = null
    var user_id: String? = null
    var token: String? = null
}
