package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - 생체인증 처리 응답 메세지 항목
 * </pre>
 */
public class MsgRspFIAAuthMsg extends MsgBaseRespMsg {
	private String		reqOrgCode;		//요청 처리 이용기관 부호
	private String		authflurCnt;	//인증실패 횟수.
	private String		centerPubVer;	//Center 공개키 Version
	private String		centerSignData; //Center서명된 Base Data 값
	private String		certAccToken;   //토큰

	public MsgRspFIAAuthMsg() {
		super("rspFIAAuth");
	}
	
	/**
	 * 생체인증 처리 응답 메세지 항목 생성자
	 * @param rspCode:String 사용하지 않음
	 * @param rspMsg:String 응답 메세지
	 * @param authflurCnt:String 인증실패 횟수
	 * @param centerPubVer:String Center 공개키 Version
	 * @param centerSignData:String Center서명된 Base Data 값
	 * @param certAccToken:String 토큰
	 */		
	public MsgRspFIAAuthMsg(String rspCode, String rspMsg, String authflurCnt,
			String centerPubVer, String centerSignData, String certAccToken) {
		// rspCode is not passed on; only rspMsg reaches the base class. reqOrgCode is not set here
		// and stays null until setReqOrgCode or setJSONObject supplies it.
		super("rspFIAAuth", rspMsg);
		this.authflurCnt = authflurCnt;
		this.centerPubVer = centerPubVer;
		this.centerSignData = centerSignData;
		this.certAccToken = certAccToken;
	}
	
	/**
	 * getJSONObject()의 역함수
	 * @param jsonObj: JSONObject previously returned by getJSONObject()
	 */		
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException {
		super.setJSONObject(jsonObj);
		
		// Unlike the request messages, every field here is optional. A missing key or JSON null
		// keeps whatever value the field already held, so a reused instance can carry values over
		// from an earlier message.
		if (jsonObj.has("reqOrgCode") && !jsonObj.isNull("reqOrgCode")) {
		reqOrgCode = jsonObj.getString("reqOrgCode");
		}
		
		if (jsonObj.has("authflurCnt") && !jsonObj.isNull("authflurCnt")) {
		authflurCnt = jsonObj.getString("authflurCnt");
		}
		
		if (jsonObj.has("centerPubVer") && !jsonObj.isNull("centerPubVer")) {
		centerPubVer = jsonObj.getString("centerPubVer");
		}
		
		if (jsonObj.has("centerSignData") && !jsonObj.isNull("centerSignData")) {
		centerSignData = jsonObj.getString("centerSignData");
		}

		if (jsonObj.has("certAccToken") && !jsonObj.isNull("certAccToken")) {
		certAccToken = jsonObj.getString("certAccToken");
		}
	}
	
	/**
	 * 생체인증 처리 응답 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */	
	public JSONObject getJSONObject() throws JSONException {
		// org.json leaves null fields out of the JSON, so the output only has the keys that were
		// set.
		JSONObject jsonObj = super.getJSONObject();
		jsonObj.put("reqOrgCode", reqOrgCode);
		jsonObj.put("authflurCnt", authflurCnt);
		jsonObj.put("centerPubVer", centerPubVer);
		jsonObj.put("centerSignData", centerSignData);
		jsonObj.put("certAccToken", certAccToken);
		return jsonObj;
	}	
	
	/**
	 * The failure count is kept as the string it arrived as; no numeric conversion is done here.
	 */
	public String getAuthflurCnt() {
		return authflurCnt;
	}

	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}

	public void setCenterPubVer(String centerPubVer) {
		this.centerPubVer = centerPubVer;
	}

	public void setCenterSignData(String centerSignData) {
		this.centerSignData = centerSignData;
	}

	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
	}

	public String getReqOrgCode() {
		return reqOrgCode;
	}

	public String getCertAccToken() {
		return certAccToken;
	}

	public void setCertAccToken(String certAccToken) {
		this.certAccToken = certAccToken;
	}

	public String getCenterPubVer() {
		return centerPubVer;
	}

	public String getCenterSignData() {
		return centerSignData;
	}

	public void setAuthflurCnt(String authflurCnt) {
		this.authflurCnt = authflurCnt;
	}
}
