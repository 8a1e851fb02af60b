/*
 * Lazily builds and caches a Retrofit client for the Nominatim API at baseUrl. The getter
 * assembles Gson, then an OkHttp client with a cookie jar and a language header, then Retrofit,
 * and keeps the created service in _webServices. Later reads return that one instance with its
 * shared cookie store.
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
import java.util.Locale
import java.util.concurrent.TimeUnit

object OSMClient {

    private var _webServices: OSMWebServices? = null
    /**
     * An override through loveplace.nominatim must end with "/", or Retrofit.Builder.baseUrl
     * throws.
     */
    val baseUrl: String = System.getProperty("loveplace.nominatim", "https://nominatim.openstreetmap.org/")

    /**
     * The first read builds the service and caches it. Later reads return that same instance.
     */
    val webServices: OSMWebServices get() {
        if (_webServices == null) {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
            val cookieManager = CookieManager()
            // ACCEPT_ALL stores every cookie the server sets, kept in memory for this client only.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            val client = OkHttpClient.Builder()
                .connectTimeout(340000, TimeUnit.MILLISECONDS)
                .readTimeout(340000, TimeUnit.MILLISECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                        .addHeader("accept-language", Locale.getDefault().language)
                        .build())
                }
                .cookieJar(JavaNetCookieJar(cookieManager)).build()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
            _webServices = retrofit.create(OSMWebServices::class.java)
            return _webServices!!
        }
        return _webServices!!
    }
}
