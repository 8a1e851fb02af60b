/*
 * Holds a user's profile as mapped by Gson, nesting the UserCard, photos and travels, and turns it
 * into label and value rows for display. getProfileInfo walks the attributes in a fixed order,
 * skips undeclared ones, and asks the three StringRes helpers to map integer codes to string
 * resources. Each helper maps unknown codes, including 0, to the undeclared string. Each returned
 * pair holds a label resource id and text that is already resolved.
 */
package com.jalnotro.lovewebservices.objects

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.jalnotro.lovewebservices.R

class UserProfile {
    @Expose
    @SerializedName("user")
    var user: UserCard? = null
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("weight")
    var weight: Int = 0
    @Expose
    @SerializedName("height")
    var height: Int = 0
    @Expose
    @SerializedName("eyesColor")
    var eyesColor: Int = 0
    @Expose
    @SerializedName("currentJob")
    var currentJob: String? = null
    @Expose
    @SerializedName("lastStudy")
    var lastStudy: String? = null
    @Expose
    @SerializedName("smoker")
    var isSmoker = false
    @Expose
    @SerializedName("drinking")
    var isDrinking = false
    @Expose
    @SerializedName("photoList")
    var photoList: List<UserPhoto>? = null
    @Expose
    @SerializedName("userBio")
    var userBio: String? = null
    @Expose
    @SerializedName("hairColor")
    var hairColor: Int = 0
    @Expose
    @SerializedName("hairSize")
    var hairSize: Int = 0
    @Expose
    @SerializedName("travels")
    var travels: List<UserTravel>? = null
    @Expose
    @SerializedName("hobby")
    var hobby: String? = null

    fun getProfileInfo(context: Context): List<Pair<Int, String>> {
        val result = ArrayList<Pair<Int, String>>()
        // Code 0 means undeclared, so an eyes row appears only for positive codes; a code above 3
        // still adds a row, showing the undeclared text.
        if(eyesColor>0)
            result.add(Pair(R.string.prop_eyes, context.getString(getEyesColorStringRes())))
        // Hair colour is added only when hairSize is above 1, since code 1 maps to no hair. For
        // example, hairSize 3 with hairColor 2 gives the medium-length text, a comma, then the
        // blonde text.
        if(hairSize>1)
            result.add(Pair(R.string.prop_hair, "${context.getString(getHairSizeStringRes())}, ${context.getString(getHairColorStringRes())}"))
        else if (hairSize>0)
            result.add(Pair(R.string.prop_hair, context.getString(getHairSizeStringRes())))
        // Null or blank texts are left out; after this check the elvis fallback only satisfies the
        // nullable type.
        if(currentJob?.isNotBlank() == true)
            result.add(Pair(R.string.prop_job, currentJob ?: ""))
        if(hobby?.isNotBlank() == true)
            result.add(Pair(R.string.prop_hobby, hobby ?: ""))
        if(lastStudy?.isNotBlank() == true)
            result.add(Pair(R.string.prop_study, lastStudy ?: ""))
        // The smoking and drinking rows are always added, as yes or no, because a boolean has no
        // undeclared state.
        result.add(Pair(R.string.prop_smoker, context.getString(if(isSmoker) R.string.yes else R.string.no)))
        result.add(Pair(R.string.prop_alcohol, context.getString(if(isDrinking) R.string.yes else R.string.no)))

        return result
    }

    fun getEyesColorStringRes(): Int{
        return when(eyesColor){
            3-> R.string.eyes_blue
            2-> R.string.eyes_green
            1-> R.string.eyes_brown
            else -> R.string.prop_undeclared
        }
    }

    fun getHairSizeStringRes(): Int {
        return when (hairSize) {
            4 -> R.string.hair_long
            3 -> R.string.hair_medium
            2 -> R.string.hair_short
            1 -> R.string.hair_no
            else -> R.string.prop_undeclared
        }
    }

    fun getHairColorStringRes(): Int{
        return when(hairColor){
            // Code 3 is the catch-all "other" colour, not undeclared.
            3-> R.string.prop_other
            2-> R.string.hair_blonde
            1-> R.string.hair_black
            else -> R.string.prop_undeclared
        }
    }
}
