/*
 * Builds the library's error from the FinCert SDK's failure JSON. It reads the code and the
 * message separately, so each can fall back on its own when the text is malformed or null.
 */
package com.dalleria.ksw;

import org.json.JSONException;
import org.json.JSONObject;

/** An error the FinCert web SDK reported (its JSON: code and message), or one of the bridge's own. */
public class RSKSWFinCertError extends RSKSWException {

    public RSKSWFinCertError(int errorCode, String message) {
        super(errorCode, message);
    }

    /** From the SDK's failure JSON; text that is no JSON becomes the message of code -1. */
    public RSKSWFinCertError(String json) {
        this(codeOf(json), messageOf(json));
    }

    private static int codeOf(String json) {
        try {
            // A missing code field gives -1, and so does null or text that is not JSON, caught
            // below.
            return new JSONObject(json).optInt("code", -1);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    private static String messageOf(String json) {
        try {
            // A missing message field keeps the whole JSON text as the message, so {"code":5}
            // gives code 5 with that text as its message.
            return new JSONObject(json).optString("message", json);
        } catch (JSONException | NullPointerException e) {
            return json;
        }
    }
}
