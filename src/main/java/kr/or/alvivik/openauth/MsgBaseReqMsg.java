/*
 * Base for request messages, holding only msgType and writing it under the key "msgType" to both
 * JSON and Bundle form; subclasses add their own fields.
 */
package kr.or.alvivik.openauth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MsgBaseReqMsg implements MsgBaseMsg {
	public String msgType = null;

	public String getMsgType() {
		return msgType;
	}

	public Bundle getBundle() throws JSONException {
		Bundle bundle = new Bundle();
		bundle.putString("msgType", msgType);		
		return bundle;
	}

	public MsgBaseReqMsg(String msgType) {
		this.msgType = msgType;
	}


	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jo = new JSONObject(); 	
		jo.put("msgType", msgType);
		return jo;
	}
	
	@Override
	public void setJSONObject(JSONObject jo) throws JSONException, KFTCBioOpenException {
		// getString throws JSONException when msgType is absent.
		msgType = jo.getString("msgType");
	}
}
