/*
 * Retrofit endpoint that posts a LoginPost as the body and returns ParentLogin.
 */
package com.priteren.juniorparent.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface APIService {
    @POST("/app-login/parent-login")
    fun parentLogin(@Body post: LoginPost): Call<ParentLogin>
}
