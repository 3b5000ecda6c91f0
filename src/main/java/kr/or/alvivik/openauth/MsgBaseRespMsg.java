/*
 * Base for response messages, carrying msgType and rspCode and writing both to JSON and Bundle
 * form under those key names.
 */
package kr.or.alvivik.openauth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MsgBaseRespMsg implements MsgBaseMsg {
	public String msgType = null;
	public String rspCode = null;
	
	public MsgBaseRespMsg(String msgType, String rspCode) {
		this.msgType = msgType;
		this.rspCode = rspCode;
	}
	
	@Override
	public void setJSONObject(JSONObject jo) throws JSONException, KFTCBioOpenException {
		msgType = jo.getString("msgType");
		if(jo.has("rspCode") && !jo.isNull("rspCode")) {
			rspCode = jo.getString("rspCode");	
		} else {
			throw new JSONException("rspCode is null");	
		}
	}	

	@Override
	public Bundle getBundle() throws JSONException {
		Bundle bundle = new Bundle();
		bundle.putString("msgType", msgType);
		bundle.putString("rspCode", rspCode);
		return bundle;
	}

	/**
	 * Leaves rspCode null until setRspCode or setJSONObject fills it.
	 */
	public MsgBaseRespMsg(String msgType) {
		this.msgType = msgType;
	}

	public String getRspCode() {
		return rspCode;
	}

	@Override
	public String getMsgType() {
		return msgType;
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jo = new JSONObject(); 	
		jo.put("msgType", msgType);
		jo.put("rspCode", rspCode);

		return jo;
	}

	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;		
	}
}
