/*
 * Models a notification read through Gson and builds its display title from a localized format
 * string, the sender's name and a randomly picked emoji. The type field selects which string
 * resource and emoji set apply. For visits and likes, canShow decides whether the full name or
 * only its first letter with a period is shown.
 */
package com.jalnotro.lovewebservices.objects

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.jalnotro.lovewebservices.R
import java.util.Date

class LoveNotification {
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("sentDate")
    var sentDate: Date? = null
    @Expose
    @SerializedName("type")
    var type: String? =null
    @Expose
    @SerializedName("userId")
    var userId: String? =null
    @Expose
    @SerializedName("userName")
    var userName: String? =null
    @Expose
    @SerializedName("canShow")
    var canShow: Boolean = true

    fun getNotificationTitle(context: Context): String {
        // Any type other than the four listed falls back to a fixed English text instead of a
        // string resource.
        return when (type) {
            "visit" -> {
                val emojiList = arrayListOf("👀", "😉", "😱")
                // When canShow is false a five-letter name becomes its first letter plus a period;
                // a null userName prints as "null." because the string template renders the null
                // result of the safe call.
                String.format(context.getString(R.string.notification_visit), if(canShow) userName else "${userName?.take(1)}.") + ' ' + emojiList.random()
            }
            "like" -> {
                val emojiList = arrayListOf("❤️", "💌", "😱")
                String.format(context.getString(R.string.notification_like), if(canShow) userName else "${userName?.take(1)}.") + ' ' + emojiList.random()
            }
            "hit" -> {
                val emojiList = arrayListOf("❤️", "💌", "💞")
                // Hits and matches always show the full name, whatever canShow holds.
                String.format(context.getString(R.string.notification_hit), userName) + " " + emojiList.random()
            }
            "match" -> {
                val emojiList = arrayListOf("😍", "💘", "💏")
                String.format(context.getString(R.string.notification_match), userName) + " " + emojiList.random()
            }
            else ->
                "Unknown notification"
        }
    }
}
