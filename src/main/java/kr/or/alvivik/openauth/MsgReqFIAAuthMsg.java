/*
 * Holds the thirteen string fields of an authentication request and converts them to and from JSON
 * on top of MsgBaseReqMsg, which both constructors give the message name reqFIAAuth. getJSONObject
 * extends the base object with each field under a key equal to its field name. setJSONObject lets
 * the base class read its part, then requires every field in declaration order and stops at the
 * first missing or null key. Constructed objects, filled setters and parsed JSON all share the
 * same field set, so a message read back by setJSONObject serializes again with the same keys.
 */
package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgReqFIAAuthMsg extends MsgBaseReqMsg {

	private String reqOrgCode;											// 요청기관부호  
	private String deviceId;											// 사용자 기기 단말 ID
	private String deviceOS;											// 사용자 기기 단말 OS
	private String svcTrId;												// 서비스 요청 트랜잭션 ID
	private String svcCode;												// 서비스 코드
	private String authTechCode;										// 인증기술 코드
	private String authToken;											// 인증 토큰
	private String authType;											// 인증타입
	private String tranDataHash;										// 거래내역 해쉬
	private String simplSignKData;										// 간편서명 K 데이터
	private String userSignData;										// 사용자서명 데이터
	private String appSignData;											// App 서명정보
	private String certAuthInfo;										// 인적사항 
	
	// 생성자1
	public MsgReqFIAAuthMsg() {
		// Leaves every field null until setters or setJSONObject fill them.
		super("reqFIAAuth");
	}
	
	// 생성자2
	public MsgReqFIAAuthMsg(
			String reqOrgCode, 
			String deviceId, 
			String deviceOS, 
			String svcTrId,
			String svcCode, 
			String authTechCode, 
			String authToken,  
			String authType, 
			String tranDataHash,
			String simplSignKData, 
			String userSignData, 
			String appSignData, 
			String certAuthInfo) {
		// Stores each argument as given, and this class applies no encoding or encryption to any
		// value.
		super("reqFIAAuth");
		
		this.reqOrgCode = reqOrgCode;
		this.deviceId = deviceId;
		this.deviceOS = deviceOS;
		this.svcTrId = svcTrId;
		this.svcCode = svcCode;
		this.authTechCode = authTechCode;
		this.authToken = authToken;
		this.authType = authType;
		this.tranDataHash = tranDataHash;
		this.simplSignKData = simplSignKData;
		this.userSignData = userSignData;
		this.appSignData = appSignData;
		this.certAuthInfo = certAuthInfo;
	}
	
	/**
	 * Setters and getters only replace or return a field, with no checks. A null stored here later
	 * drops that key from the JSON output.
	 */
	public void setAppSignData(String appSignData) {
		this.appSignData = appSignData;
	}
	
	public String getAppSignData() {
		return this.appSignData;
	}
	
	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}
	
	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
	}
	
	public String getDeviceOS() {
		return deviceOS;
	}
	
	public void setAuthTechCode(String authTechCode) {
		this.authTechCode = authTechCode;
	}
	
	public void setSvcCode(String svcCode) {
		this.svcCode = svcCode;
	}
	
	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public void setTranDataHash(String tranDataHash) {
		this.tranDataHash = tranDataHash;
	}
	
	public void setSimplSignKData(String simplSignKData) {
		this.simplSignKData = simplSignKData;
	}
	
	public void setCertAuthInfo(String certAuthInfo) {
		this.certAuthInfo = certAuthInfo;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getSvcTrId() {
		return svcTrId;
	}
	
	public void setSvcTrId(String svcTrId) {
		this.svcTrId = svcTrId;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public void setUserSignData(String userSignData) {
		this.userSignData = userSignData;
	}
	
	public String getUserSignData() {
		return this.userSignData;
	}
	
	public String getCertAuthInfo() {
		return this.certAuthInfo;
	}
	
	public String getSimplSignKData() {
		return this.simplSignKData;
	}
	
	public String getTranDataHash() {
		return this.tranDataHash;
	}
	
	public String getAuthType() {
		return this.authType;
	}
	public String getAuthToken() {
		return authToken;
	}
	
	public String getAuthTechCode() {
		return authTechCode;
	}
	
	public String getSvcCode() {
		return svcCode;
	}
	
	public String getReqOrgCode() {
		return reqOrgCode;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	@Override
	public String getJSONString() throws JSONException {
		// Serializes through getJSONObject, so the text always matches that object.
		return getJSONObject().toString();
	}
	
	@Override
	public JSONObject getJSONObject() throws JSONException {
		// Base fields come from the superclass first, and each put then adds one field under its
		// own name.
		JSONObject result = super.getJSONObject();
		
		// A null field is left out, because JSONObject.put with a null value removes the key
		// instead of writing JSON null. setJSONObject would then reject that same output.
		result.put("reqOrgCode", reqOrgCode);
		result.put("deviceId", deviceId);
		result.put("deviceOS", deviceOS);
		result.put("svcTrId", svcTrId);
		result.put("svcCode", svcCode);
		result.put("authTechCode", authTechCode);
		result.put("authToken", authToken);
		result.put("authType", authType);
		result.put("tranDataHash", tranDataHash);
		result.put("simplSignKData", simplSignKData);
		result.put("userSignData", userSignData);
		result.put("appSignData", appSignData);
		result.put("certAuthInfo", certAuthInfo);
		
		return result;
	}
	
	@Override
	public void setJSONObject(JSONObject json) 
			throws JSONException, KFTCBioOpenException {
		// The base class reads its own keys first, so its exceptions come before any field check
		// here, and on such a failure no field of this class changes.
		super.setJSONObject(json);
		
		// A key must be present and not JSON null. An explicit null fails the same way as an
		// absent key, with the field name in the message.
		if (json.has("reqOrgCode") && !json.isNull("reqOrgCode")) {
			reqOrgCode = json.getString("reqOrgCode");
		} else {
			throw new KFTCBioOpenException("reqOrgCode is null");
		}
		
		if (json.has("deviceId") && !json.isNull("deviceId")) {
			deviceId = json.getString("deviceId");
		} else {
			throw new KFTCBioOpenException("deviceId is null");
		}
		
		if (json.has("deviceOS") && !json.isNull("deviceOS")) {
			deviceOS = json.getString("deviceOS");
		} else {
			throw new KFTCBioOpenException("deviceOS is null");
		}
		
		if (json.has("svcTrId") && !json.isNull("svcTrId")) {
			svcTrId = json.getString("svcTrId");
		} else {
			throw new KFTCBioOpenException("svcTrId is null");
		}
		
		if (json.has("svcCode") && !json.isNull("svcCode")) {
			svcCode = json.getString("svcCode");
		} else {
			throw new KFTCBioOpenException("svcCode is null");
		}
		
		if (json.has("authTechCode") && !json.isNull("authTechCode")) {
			authTechCode = json.getString("authTechCode");
		} else {
			throw new KFTCBioOpenException("authTechCode is null");
		}
		
		// Each value is read with getString into its field, overwriting whatever a constructor or
		// setter stored earlier.
		if (json.has("authToken") && !json.isNull("authToken")) {
			authToken = json.getString("authToken");
		} else {
			throw new KFTCBioOpenException("authToken is null");
		}
		
		if (json.has("authType") && !json.isNull("authType")) {
			authType = json.getString("authType");
		} else {
			throw new KFTCBioOpenException("authType is null");
		}
		
		if (json.has("tranDataHash") && !json.isNull("tranDataHash")) {
			tranDataHash = json.getString("tranDataHash");
		} else {
			throw new KFTCBioOpenException("tranDataHash is null");
		}
		
		if (json.has("simplSignKData") && !json.isNull("simplSignKData")) {
			simplSignKData = json.getString("simplSignKData");
		} else {
			throw new KFTCBioOpenException("simplSignKData is null");
		}
		
		if (json.has("userSignData") && !json.isNull("userSignData")) {
			userSignData = json.getString("userSignData");
		} else {
			throw new KFTCBioOpenException("userSignData is null");
		}
		
		if (json.has("appSignData") && !json.isNull("appSignData")) {
			appSignData = json.getString("appSignData");
		} else {
			throw new KFTCBioOpenException("appSignData is null");
		}
		
		// Checks run in field order and stop at the first failure. For example, JSON with every
		// key except certAuthInfo throws "certAuthInfo is null" after the other twelve fields were
		// already overwritten.
		if (json.has("certAuthInfo") && !json.isNull("certAuthInfo")) {
			certAuthInfo = json.getString("certAuthInfo");
		} else {
			throw new KFTCBioOpenException("certAuthInfo is null");
		}
		
	}
}
