/*
 * Backend answer carrying a list of UserCard entries under result. The list is null, not empty,
 * when the JSON has no result.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.UserCard;
import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserCardListResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private List<UserCard> result;

    public List<UserCard> getResult() {
        return result;
    }
}
