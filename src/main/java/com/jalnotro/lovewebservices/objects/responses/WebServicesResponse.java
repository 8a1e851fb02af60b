/*
 * Gson reads success and message here, and each subclass adds its own result field under the same
 * key. Because success is a primitive, an answer without it counts as failed (false).
 */
package com.jalnotro.lovewebservices.objects.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to every call: whether it succeeded and, when not, a message. The typed
 * responses add the result.
 */
public class WebServicesResponse {
    @Expose
    @SerializedName("success")
    private boolean success;
    @Expose
    @SerializedName("message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
