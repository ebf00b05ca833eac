/*
 * Holds one Retrofit built when the companion object is first used, over one OkHttpClient and a
 * Gson converter; the private constructor keeps every getClient caller on that instance. The base
 * URL reads APIUrl at that moment only.
 */
package com.priteren.juniorparent.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager private constructor() {
    private val okHttpClient = OkHttpClient()

    private val retrofit: Retrofit = Retrofit.Builder().apply {
        baseUrl("https://${APIUrl().domain}")
        addConverterFactory(GsonConverterFactory.create())
        client(okHttpClient)
    }.build()

    companion object {
        private val manager = RetrofitManager()
        fun getClient(): Retrofit {
            return manager.retrofit
        }
    }
}
