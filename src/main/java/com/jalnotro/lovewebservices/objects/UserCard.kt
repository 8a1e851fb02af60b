/*
 * Holds a user's account card as mapped by Gson: identity, birthday, credits, matching
 * preferences, last known coordinates and ad flags. Every field is mutable with a null, zero or
 * false default, so a card whose JSON lacks a key keeps that default. The age property is
 * recomputed from birthday on each read, using the device's default calendar and time zone.
 */
package com.jalnotro.lovewebservices.objects

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date

class UserCard {
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("firstName")
    var firstName: String? =null
    @Expose
    @SerializedName("lastName")
    var lastName: String?  = null
    @Expose
    @SerializedName("birthday")
    var birthday: Date?  = null
    @Expose
    @SerializedName("email")
    var email: String? = null
    @Expose
    @SerializedName("credits")
    var credits: Int = 0
    @Expose
    @SerializedName("sex")
    var sex: Int = 0
    @Expose
    @SerializedName("sexOrientation")
    var sexOrientation: Int = 0
    @Expose
    @SerializedName("minimumAgePreferred")
    var minimumAgePreferred:Int = 0
    @Expose
    @SerializedName("maximumAgePreferred")
    var maximumAgePreferred:Int = 0
    @Expose
    @SerializedName("maximumKilometers")
    var maximumKilometers:Int = 0
    @Expose
    @SerializedName("firebaseId")
    var firebaseId:String? = null
    @Expose
    @SerializedName("notificationsPrivacy")
    var notificationsPrivacy:Boolean = false
    /**
     * The coordinates stay null until known, unlike the other numeric fields, which default to
     * zero.
     */
    @Expose
    @SerializedName("lastLatitude")
    var lastLatitude:Double? = null
    @Expose
    @SerializedName("lastLongitude")
    var lastLongitude:Double? = null
    @Expose
    @SerializedName("bannerEnabled")
    var bannerEnabled:Boolean = false
    @Expose
    @SerializedName("rewardedVideoEnabled")
    var rewardedVideoEnabled:Boolean = false

    // Whole years from the birthday to today
    val age: Int get() {
        // A year counts once its birthday has come, so someone born in December and checked the
        // next January counts as 0. A null birthday throws when assigned to Calendar.time.
        val born = Calendar.getInstance()
        born.time = birthday
        val today = Calendar.getInstance()
        // Example: born 15 March 1990 and checked 10 March 2024, the month is the same and 10 <
        // 15, so the age is 2024 - 1990 - 1 = 33; checked on 15 March it is 34.
        val beforeBirthday = today.get(Calendar.MONTH) < born.get(Calendar.MONTH) ||
                today.get(Calendar.MONTH) == born.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)
        return today.get(Calendar.YEAR) - born.get(Calendar.YEAR) - if (beforeBirthday) 1 else 0
    }

    companion object
}
