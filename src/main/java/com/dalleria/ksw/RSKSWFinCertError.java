package com.dalleria.ksw;

import org.json.JSONException;
import org.json.JSONObject;

/** An error of the FinCert web SDK, or of the bridge on its behalf. */
public class RSKSWFinCertError extends RSKSWException {

    public RSKSWFinCertError(int errorCode, String message) {
        super(errorCode, message);
    }

    /** The error the page reported, as {"code": .., "message": ..}; other text is kept as the message. */
    public RSKSWFinCertError(String json) {
        this(codeOf(json), messageOf(json));
    }

    private static int codeOf(String json) {
        try {
            return new JSONObject(json).optInt("code", -1);
        } catch (JSONException | NullPointerException e) {
            return -8602;
        }
    }

    private static String messageOf(String json) {
        try {
            return new JSONObject(json).optString("message", json);
        } catch (JSONException | NullPointerException e) {
            return json;
        }
    }
}
