/*
 * Error value carrying an Integer code and a message, defaulting to -1 and "error" when a
 * constructor leaves them unset.
 */
package com.jd.ad.sdk.model.error;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class JadError {
    private Integer code = new Integer(-1);
    private String message = "error";

    /**
     * Assigns directly, so a null code replaces the -1 default.
     */
    public JadError(Integer code) {
        this.code = code;
    }

    /**
     * Falls back to the defaults for a null code or an empty or null message.
     */
    public JadError(Integer code, String message) {
        if (code != null) {
            this.code = code;
        }
        if (!TextUtils.isEmpty(message)) {
            this.message = message;
        }
    }

    public JadError(String message) {
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" + code + ", " + message + '}';
    }
}
