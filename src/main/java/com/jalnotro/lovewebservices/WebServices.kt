/*
 * Declares the backend endpoints that Retrofit turns into HTTP calls for WsClient. Each method
 * maps to one path relative to WsClient.baseUrl. GET methods take nothing or a single path id.
 * POST methods send one map that the Gson converter serializes to a JSON object. Results are
 * RxJava Observables, except addCredits, which is a Single. A caller subscribes to receive the
 * decoded response object or an error.
 */
package com.jalnotro.lovewebservices

import com.jalnotro.lovewebservices.objects.responses.CreditsResponse
import com.jalnotro.lovewebservices.objects.responses.DeleteReasonResponse
import com.jalnotro.lovewebservices.objects.responses.NotificationsResponse
import com.jalnotro.lovewebservices.objects.responses.TravelsListResponse
import com.jalnotro.lovewebservices.objects.responses.UserCardListResponse
import com.jalnotro.lovewebservices.objects.responses.UserCardResponse
import com.jalnotro.lovewebservices.objects.responses.UserProfileResponse
import com.jalnotro.lovewebservices.objects.responses.WebServicesResponse
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface WebServices {

    /**
     * The four notification lists share NotificationsResponse and differ only in their path.
     */
    @GET("getHits")
    fun getHits(): Observable<NotificationsResponse>

    @GET("getVisits")
    fun getVisits(): Observable<NotificationsResponse>

    @GET("getMatches")
    fun getMatches(): Observable<NotificationsResponse>

    @GET("getLikes")
    fun getLikes(): Observable<NotificationsResponse>

    /**
     * Gson writes each map key as a JSON field name and serializes each value by its runtime type.
     * A Double, for example, becomes a JSON number.
     */
    @POST("sendNotification")
    fun sendNotification(@Body request: HashMap<String,Any>): Observable<WebServicesResponse>

    @POST("signUp")
    fun signUp(@Body params: HashMap<String,Any>): Observable<WebServicesResponse>

    /**
     * firebaseId is URL-encoded into the path. authenticate, signin and getChatInformations all
     * decode into UserCardResponse.
     */
    @GET("authenticate/{firebaseId}")
    fun authenticate(@Path("firebaseId") firebaseId: String): Observable<UserCardResponse>

    /**
     * Unlike the Any maps used elsewhere, signin accepts only string values, so every field is
     * sent as a JSON string.
     */
    @POST("signin")
    fun signin(@Body request: HashMap<String, String>): Observable<UserCardResponse>

    @GET("getUserProfile/{firebaseId}")
    fun getUserProfile(@Path("firebaseId") firebaseId: String): Observable<UserProfileResponse>

    @GET("visitProfile/{firebaseId}")
    fun visitProfile(@Path("firebaseId") firebaseId: String): Observable<WebServicesResponse>

    @GET("unlockPremium")
    fun unlockPremium(): Observable<WebServicesResponse>

    @POST("blockUser")
    fun blockUser(@Body request: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("makeProfilePhoto")
    fun makeProfilePhoto(@Body params: HashMap<String, String>): Observable<WebServicesResponse>

    @POST("deletePhoto")
    fun deletePhoto(@Body params: HashMap<String, String>): Observable<WebServicesResponse>

    @POST("deleteTravel")
    fun deleteTravel(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("updateTravel")
    fun updateTravel(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    /**
     * This endpoint returns UserCardListResponse, a list of users, rather than only a status.
     */
    @POST("updateUserStatus")
    fun updateUserStatus(@Body coordinates: HashMap<String, Any>): Observable<UserCardListResponse>

    @POST("updateUserPreferences")
    fun updateUserPreferences(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("updateUserProfile")
    fun updateUserProfile(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("registerTravel")
    fun registerTravel(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("findUsersByTravel")
    fun findUsersByTravel(@Body params: HashMap<String, Any>): Observable<UserCardListResponse>

    @POST("findNearbyFutureUsers")
    fun findNearbyFutureUsers(@Body params: HashMap<String, Any>): Observable<UserCardListResponse>

    @GET("getFutureTravels")
    fun getFutureTravels(): Observable<TravelsListResponse>

    @Multipart
    @POST("uploadPhoto")
    fun uploadPhoto(
        @Part file: MultipartBody.Part
    ): Observable<WebServicesResponse>

    @POST("deleteAccount")
    fun deleteAccount(@Body request: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("likeUser")
    fun likeUser(@Body params: HashMap<String, Any>): Observable<WebServicesResponse>

    @GET("getCredits")
    fun getCredits(): Observable<CreditsResponse>

    /**
     * A Single emits exactly one response or an error. The map holds only Int values, so they
     * serialize as JSON integers.
     */
    @POST("addCredits")
    fun addCredits(@Body request: HashMap<String, Int>): Single<WebServicesResponse>

    @GET("getChatInformations/{firebaseId}")
    fun getChatInformations(@Path("firebaseId") firebaseId: String): Observable<UserCardResponse>

    /**
     * Block reasons and delete reasons share DeleteReasonResponse.
     */
    @GET("getBlockReasons")
    fun getBlockReasons(): Observable<DeleteReasonResponse>

    @GET("getDeleteReasons")
    fun getDeleteReasons(): Observable<DeleteReasonResponse>

    @POST("updatePrivacy")
    fun updatePrivacy(@Body request: HashMap<String, Any>): Observable<WebServicesResponse>

    @POST("keepAlive")
    fun keepAlive(@Body request: HashMap<String, Any>): Observable<WebServicesResponse>

    /**
     * UpdateLocationJob calls this with userId, lat and lng for each location fix.
     */
    @POST("signInWithLocation")
    fun signInWithLocation(@Body request: HashMap<String, Any>): Observable<WebServicesResponse>

    @GET("watchAd")
    fun watchAd(): Observable<WebServicesResponse>

}
