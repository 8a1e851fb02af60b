/*
 * Declares the two Nominatim calls that Retrofit implements for OSMClient. reverse turns a
 * coordinate into one place, and search turns free text into a list of places; both request the
 * jsonv2 format.
 */
package com.jalnotro.lovewebservices

import com.jalnotro.lovewebservices.objects.osm.OSMPlace
import com.jalnotro.lovewebservices.objects.osm.OSMReversedPlace
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface OSMWebServices {

    @GET("reverse?format=jsonv2")
    fun reverse(@Query("lat") lat: Double, @Query("lon") lng: Double): Observable<OSMReversedPlace>

    @GET("search/{query}?format=jsonv2")
    fun search(@Path("query") query: String): Observable<List<OSMPlace>>

}
