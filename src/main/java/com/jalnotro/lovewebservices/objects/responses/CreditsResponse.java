/*
 * Backend answer whose result is a boxed Integer, so a missing result reads as null rather than 0.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreditsResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private Integer result;

    public Integer getResult() {
        return result;
    }
}
