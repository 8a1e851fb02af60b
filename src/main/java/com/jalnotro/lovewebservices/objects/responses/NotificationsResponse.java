/*
 * Backend answer with a list of LoveNotification entries under result. Without that key, getResult
 * returns null rather than an empty list.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.LoveNotification;
import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationsResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private List<LoveNotification> result;

    public List<LoveNotification> getResult() {
        return result;
    }
}
