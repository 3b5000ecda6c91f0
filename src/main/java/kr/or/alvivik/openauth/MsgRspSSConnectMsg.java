package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - Server to Server 연결 응답 메세지 항목
 * </pre>
 */
public class MsgRspSSConnectMsg extends MsgBaseRespMsg {
	
	private String		nonceS;		//Server Random
	
	public MsgRspSSConnectMsg() {
		super("rspSSConnect");
	}
	
	/**
	 * Server to Server 연결 응답 메세지 항목 생성자
	 * @param rspCode : String 사용하지 않음
	 * @param rspMsg : String 응답 메시지
	 * @param nonceS : String Server Random
	 */	
	public MsgRspSSConnectMsg(String rspCode, String rspMsg, String nonceS) {
		// rspCode is dropped; only rspMsg goes to the base class.
		super("rspSSConnect", rspMsg);
		this.nonceS = nonceS;		
	}
	
	/**
	 * Server to Server 연결 응답 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();
		// org.json omits a null nonceS from the JSON rather than writing it as null.
		jsonObj.put("nonceS", nonceS);
		return jsonObj;
	}
	
	public String getNonceS() {
		return nonceS;
	}
	
	/**
	 * getJSONObject()의 역함수
	 * @param jsonObj: JSONObject previously returned by getJSONObject()
	 */	
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException  {
		super.setJSONObject(jsonObj);

		// Optional: a missing or null nonceS keeps the previous value instead of clearing it.
		if (jsonObj.has("nonceS") && !jsonObj.isNull("nonceS")) {
			nonceS = jsonObj.getString("nonceS");
		}		
	}
	
	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}

	public void setNonceS(String nonceS) {
		this.nonceS = nonceS;
	}
}
