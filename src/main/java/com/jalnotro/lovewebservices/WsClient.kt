/*
 * Lazily creates and caches the Retrofit implementation of WebServices for the backend at baseUrl.
 * The getter builds Gson with a fixed date format, then an OkHttp client with long timeouts and an
 * in-memory cookie jar, then Retrofit. It stores the result, so every caller shares one client and
 * one cookie store. Unlike OSMClient, no header interceptor is added.
 */
package com.jalnotro.lovewebservices

import com.google.gson.GsonBuilder
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit

object WsClient {

    private var _webServices: WebServices? = null
    /** The setting loveplace.backend points the client at another backend, e.g. a local replacement. */
    val baseUrl: String = System.getProperty("loveplace.backend", "https://backend.example/")

    val webServices: WebServices
        get(){
            if (_webServices == null) {
                // Gson reads and writes every Date field with the pattern "yyyy-MM-dd HH:mm:ss" in
                // the default time zone.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
                // Timeouts match OSMClient: 340 seconds for connecting and for reading.
                val client = OkHttpClient.Builder()
                    .connectTimeout(340000, TimeUnit.MILLISECONDS)
                    .readTimeout(340000, TimeUnit.MILLISECONDS)
                    .cookieJar(JavaNetCookieJar(cookieManager)).build()
                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build()
                // retrofit.create returns a proxy that builds each call from the WebServices
                // annotations when a method is invoked.
                _webServices = retrofit.create(WebServices::class.java)
                return _webServices!!
            }
            return _webServices!!
        }
}
