/*
 * Backend answer carrying a single UserDetails object under result. It stays null when the JSON
 * omits that key.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.UserDetails;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfileResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private UserDetails result;

    public UserDetails getResult() {
        return result;
    }
}
