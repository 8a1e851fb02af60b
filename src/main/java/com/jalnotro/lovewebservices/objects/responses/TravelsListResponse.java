/*
 * Backend answer with the user's travels under result, each read with UserTravel's serialized
 * names. It is null when the key is absent.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.UserTravel;
import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TravelsListResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private List<UserTravel> result;

    public List<UserTravel> getResult() {
        return result;
    }
}
