/*
 * Contract for protocol messages that load themselves from a JSONObject, can be turned back into a
 * JSONObject, a JSON string or an Android Bundle, and report their msgType.
 */
package kr.or.alvivik.openauth;

import android.os.Bundle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface MsgBaseMsg extends Serializable {
	public void setJSONObject(JSONObject jo) throws JSONException, KFTCBioOpenException;
	public JSONObject getJSONObject() throws JSONException;
	public String getJSONString() throws JSONException;
	public String getMsgType();
	public Bundle getBundle() throws JSONException;
}
