package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - Server to Server 연결 요청 메세지 항목
 * </pre>
 */
public class MsgReqSSConnectMsg extends MsgBaseReqMsg {
	
	private String		reqOrgCode;		//이용기관부호
	private String		nonceC;			//Client Random
	
	public MsgReqSSConnectMsg() {
		super("reqSSConnect");
	}
	
	/**
	 * Server to Server 연결 요청 메세지 항목 생성자
	 * @param reqOrgCode:String 이용기관부호
	 * @param nonceC:String Client Random
	 */	
	public MsgReqSSConnectMsg(String reqOrgCode, String nonceC) {
		super("reqSSConnect");
		this.reqOrgCode = reqOrgCode;
		this.nonceC = nonceC;
	}
	
	/**
	 * getJSONObject()의 역함수
	 * @param jsonObj: JSONObject previously returned by getJSONObject()
	 */	
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException {
		super.setJSONObject(jsonObj);
		
		// Both fields are required: a missing key or JSON null throws KFTCBioOpenException. If
		// only nonceC is absent, reqOrgCode has already been replaced when the throw happens.
		if (!jsonObj.has("reqOrgCode") || jsonObj.isNull("reqOrgCode")) throw new KFTCBioOpenException("reqOrgCode is null");
		reqOrgCode = jsonObj.getString("reqOrgCode");

		if (!jsonObj.has("nonceC") || jsonObj.isNull("nonceC")) throw new KFTCBioOpenException("nonceC is null");
		nonceC = jsonObj.getString("nonceC");
	}	
	
	/**
	 * Server to Server 연결 요청 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();
		// A null field is dropped from the output by org.json, and setJSONObject here then rejects
		// it as missing.
		jsonObj.put("reqOrgCode", reqOrgCode);
		jsonObj.put("nonceC", nonceC);
		return jsonObj;
	}

	public String getReqOrgCode() {
		return reqOrgCode;
	}	
	
	public String getNonceC() {
		return nonceC;
	}
	
	public void setNonceC(String nonceC) {
		this.nonceC = nonceC;
	}
	

	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
	}
	
	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}
}
