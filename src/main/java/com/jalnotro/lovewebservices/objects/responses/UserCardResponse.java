/*
 * Backend answer carrying a single UserCard under result. It is null when the JSON has no result
 * key.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.UserCard;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserCardResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private UserCard result;

    public UserCard getResult() {
        return result;
    }
}
