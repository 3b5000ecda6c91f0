/*
 * Carries an integer error code beside the exception message, and error2json renders both as one
 * small JSON object with the keys code and message.
 */
package com.dalleria.ksw;

import org.json.JSONException;
import org.json.JSONObject;

/** An error of the certificate library: a numeric code and its message. */
public class RSKSWException extends Exception {

    public int errorCode;

    public RSKSWException(int errorCode) {
        // With only a code, the message is the code's decimal text, so code -2100 gets the message
        // "-2100".
        this(errorCode, String.valueOf(errorCode));
    }

    public RSKSWException(String message) {
        // A message alone gets code -1.
        this(-1, message);
    }

    public RSKSWException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String error2json() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errorCode);
            json.put("message", getMessage());
        } catch (JSONException e) {
            RSKSWLog.printStackTrace(e);
        }
        return json.toString();
    }
}
