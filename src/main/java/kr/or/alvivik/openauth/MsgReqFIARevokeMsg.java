package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - 생체인증 해제 요청 메세지 항목
 * </pre>
 */
public class MsgReqFIARevokeMsg extends MsgBaseReqMsg {

	private String		reqOrgCode;		//서비스 신청 이용기관부호
	private String		deviceId;		//Device Id
	private String      deviceOS;       //단말 OS 정보
	/**
	 * The field is spelled svcTrid, but its JSON key is "svcTrId" in both setJSONObject and
	 * getJSONObject. The two keys must change together or the round trip loses this value.
	 */
	private String		svcTrid;	    //서비스 거래 ID
	private String		svcCode;		//서비스코드	
	private String      authTechCode;   //인증 기술 코드
	private String      authToken;      //금융사 등록 시 발급받은 토큰
	private String      userSignData;   //사용자 바이오 인증처리 된 전자서명값
	private String      appSignData;    //App서명된 Base Data 값
	
	/**
	 * Leaves every field null. Fill them with the setters or setJSONObject before calling
	 * getJSONObject.
	 */
	public MsgReqFIARevokeMsg() {
		super("reqFIARevoke");
	}
		
	/**
	 * 생체인증 해제 요청 메세지 항목 생성자
	 * @param reqOrgCode:String 서비스 신청 이용기관부호
	 * @param deviceId:String Device Id
	 * @param deviceOS:String Device OS
	 * @param svcTrid:String 서비스 거래 ID
	 * @param svcCode:String 서비스코드
	 * @param authTechCode:String 인증 기술 코드
	 * @param authToken:String 금융사 등록 시 발급받은 토큰
	 * @param userSignData:String 사용자 바이오 인증처리 된 전자서명값
	 * @param appSignData:String App서명된 Base Data 값
	 */
	public MsgReqFIARevokeMsg(String reqOrgCode, String deviceId, String deviceOS,
			String svcTrid, String svcCode, String authTechCode,
			String authToken, String userSignData, String appSignData) {
		super("reqFIARevoke");
		this.reqOrgCode = reqOrgCode;
		this.deviceId = deviceId;
		this.deviceOS = deviceOS;
		this.svcTrid = svcTrid;
		this.svcCode = svcCode;
		this.authTechCode = authTechCode;
		this.authToken = authToken;
		this.userSignData = userSignData;
		this.appSignData = appSignData;
	}
	
	/**
	 * getJSONObject()의 역함수
	 * @param jsonObj: JSONObject previously returned by getJSONObject()
	 */
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException {
		// Base fields are read first, so if that step throws, this object's own fields are left
		// untouched.
		super.setJSONObject(jsonObj);
		
		// Every field below is required: a missing key or a JSON null throws KFTCBioOpenException
		// naming that field. Fields are assigned one at a time, so a throw partway through leaves
		// the earlier fields already overwritten.
		if (!jsonObj.has("reqOrgCode") || jsonObj.isNull("reqOrgCode")) throw new KFTCBioOpenException("reqOrgCode is null");
		reqOrgCode = jsonObj.getString("reqOrgCode");
		
		if (!jsonObj.has("deviceId") || jsonObj.isNull("deviceId")) throw new KFTCBioOpenException("deviceId is null");
		deviceId = jsonObj.getString("deviceId");

		if (!jsonObj.has("deviceOS") || jsonObj.isNull("deviceOS")) throw new KFTCBioOpenException("deviceOS is null");
		deviceOS = jsonObj.getString("deviceOS");

		if (!jsonObj.has("svcTrId") || jsonObj.isNull("svcTrId")) throw new KFTCBioOpenException("svcTrId is null");
		svcTrid = jsonObj.getString("svcTrId");
		
		if (!jsonObj.has("svcCode") || jsonObj.isNull("svcCode")) throw new KFTCBioOpenException("svcCode is null");
		svcCode = jsonObj.getString("svcCode");

		if (!jsonObj.has("authTechCode") || jsonObj.isNull("authTechCode")) throw new KFTCBioOpenException("authTechCode is null");
		authTechCode = jsonObj.getString("authTechCode");

		if (!jsonObj.has("authToken") || jsonObj.isNull("authToken")) throw new KFTCBioOpenException("authToken is null");
		authToken = jsonObj.getString("authToken");

		if (!jsonObj.has("userSignData") || jsonObj.isNull("userSignData")) throw new KFTCBioOpenException("userSignData is null");
		userSignData = jsonObj.getString("userSignData");

		if (!jsonObj.has("appSignData") || jsonObj.isNull("appSignData")) throw new KFTCBioOpenException("appSignData is null");
		appSignData = jsonObj.getString("appSignData");
	}

	/**
	 * 생체인증 해제 요청 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */
	public JSONObject getJSONObject() throws JSONException {
		// org.json removes the key when the value put is null. Any unset field is therefore left
		// out of the output, and feeding that output back into setJSONObject throws.
		JSONObject jsonObj = super.getJSONObject();
		jsonObj.put("reqOrgCode", reqOrgCode);
		jsonObj.put("deviceId", deviceId);
		jsonObj.put("deviceOS", deviceOS);
		jsonObj.put("svcTrId", svcTrid);
		jsonObj.put("svcCode", svcCode);
		jsonObj.put("authTechCode", authTechCode);
		jsonObj.put("authToken", authToken);
		jsonObj.put("userSignData", userSignData);
		jsonObj.put("appSignData", appSignData);
		return jsonObj;
	}

	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
	}

	public String getAuthTechCode() {
		return authTechCode;
	}

	public void setSvcCode(String svcCode) {
		this.svcCode = svcCode;
	}

	public void setAuthTechCode(String authTechCode) {
		this.authTechCode = authTechCode;
	}		

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setSvcTrid(String svcTrid) {
		this.svcTrid = svcTrid;
	}

	public void setAppSignData(String appSignData) {
		this.appSignData = appSignData;
	}

	public void setUserSignData(String userSignData) {
		this.userSignData = userSignData;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getReqOrgCode() {
		return reqOrgCode;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public String getUserSignData() {
		return userSignData;
	}	

	/**
	 * Builds a fresh JSONObject on every call, so setter changes show up in the next string.
	 */
	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}
	
	public String getSvcCode() {
		return svcCode;
	}	
	
	public String getSvcTrid() {
		return svcTrid;
	}	
	
	public String getAuthToken() {
		return authToken;
	}	
	
	public String getAppSignData() {
		return appSignData;
	}	
		
}
