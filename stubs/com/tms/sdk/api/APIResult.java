// Stand-in for the TMS push SDK: the answer to a request (code, message and the answer's JSON).
package com.tms.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResult {
    public static final String SUCCESS = "000";

    private final String code;
    private final String msg;
    private final JSONObject jsonObject;

    public APIResult(String code, String msg, JSONObject body) {
        this.code = code;
        this.msg = msg;
        this.jsonObject = body == null ? new JSONObject() : body;
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isSuccess() {
        return SUCCESS.equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
