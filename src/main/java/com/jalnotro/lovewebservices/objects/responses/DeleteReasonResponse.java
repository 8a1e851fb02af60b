/*
 * Backend answer carrying a list of DeleteReason entries under result. The list is null, not
 * empty, when the key is absent.
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.jalnotro.lovewebservices.objects.DeleteReason;
import java.util.List;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteReasonResponse extends WebServicesResponse {
    @Expose
    @SerializedName("result")
    private List<DeleteReason> result;

    public List<DeleteReason> getResult() {
        return result;
    }
}
