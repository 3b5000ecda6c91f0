/*
 * Carries the eleven string fields of a registration request and converts them to and from JSON on
 * top of MsgBaseReqMsg, under the message name reqFIAReg. getJSONObject adds each field to the
 * base object under a key equal to its field name, and getJSONString is that object's text.
 * setJSONObject parses the base part first, then insists on every field in declaration order and
 * throws KFTCBioOpenException at the first absent or null key.
 */
package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 오픈인증플랫폼 등록요청 전문 
 */
public class MsgReqFIARegMsg extends MsgBaseReqMsg {

	private String reqOrgCode;				// 요청기관부호
	private String deviceId;				// 사용자 기기 단말 ID 
    private String deviceOS;				// 사용자 기기 단말 OS
    private String svcTrId;					// 서비스 요청 트랜잭션 ID
    private String svcCode;					// 서비스 코드
    private String authTechCode;			// 인증기술 코드
    private String regWayCode;				// 등록방식 코드
    private String regConfToken;			// 등록확인토큰
    private String userKData;				// 사용자 K 데이터
	private String appSignData;				// App 서명 정보
	/**
	 * Serialized and required on parsing like every other field.
	 */
	private String certRegToken;
	
	/**
	 * 생성자1
	 */
	public MsgReqFIARegMsg() {
		// All eleven fields stay null until setters or setJSONObject fill them.
		super("reqFIAReg");
	}
	
	/**
	 * 생성자2
	 */
	public MsgReqFIARegMsg (
			String reqOrgCode, 
			String deviceId, 
			String deviceOS, 
			String svcTrId,
			String svcCode, 
			String authTechCode, 
			String regWayCode, 
			String regConfToken, 
			String userKData, 
			String appSignData, 
			String certRegToken) {
		// Passes the same message name as the empty constructor, then stores each argument
		// unchanged.
		super("reqFIAReg");
		
		this.reqOrgCode = reqOrgCode;
		this.deviceId = deviceId;
		this.deviceOS = deviceOS;
		this.svcTrId = svcTrId;
		this.svcCode = svcCode;
		this.authTechCode = authTechCode;
		this.regWayCode = regWayCode;
		this.regConfToken = regConfToken;
		this.userKData = userKData;
		this.appSignData = appSignData;
		this.certRegToken = certRegToken;
	}
	
	/**
	 * Accessors do no checks, and a value set to null here is missing from the getJSONObject
	 * output.
	 */
	public String getAppSignData() {
		return appSignData;
	}
	
	public void setAppSignData(String appSignData) {
		this.appSignData = appSignData;
	}
	
	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}
	
	public void setSvcTrId(String svcTrId) {
		this.svcTrId = svcTrId ;
	}
	
	public void setSvcCode(String svcCode) {
		this.svcCode = svcCode;
	}
	
	public void setAuthTechCode(String authTechCode) {
		this.authTechCode = authTechCode;
	}

	public void setRegWayCode(String regWayCode) {
		this.regWayCode = regWayCode;
	}

	public void setRegConfToken(String regConfToken) {
		this.regConfToken = regConfToken;
	}

	public void setUserKData(String userKData) {
		this.userKData = userKData;
	}

	public void setCertRegToken(String certRegToken) {
		this.certRegToken = certRegToken;
	}
	
	public String getReqOrgCode() {
		return reqOrgCode;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getUserKData() {
		return userKData;
	}
	
	public String getDeviceOS() {
		return deviceOS;
	}
	
	public String getSvcTrId() {
		return svcTrId;
	}

	public String getSvcCode() {
		return svcCode;
	}

	public String getAuthTechCode() {
		return authTechCode;
	}

	public String getRegWayCode() {
		return regWayCode;
	}
	
	public String getRegConfToken() {
		return regConfToken;
	}
	
	public String getCertRegToken() {
		return certRegToken;
	}
	
	@Override
	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}
	
	@Override
	public JSONObject getJSONObject() throws JSONException {
		// A field left null is absent from the result, because JSONObject.put with a null value
		// removes the key. Parsing that output with setJSONObject then fails on the first such
		// key.
		JSONObject result = super.getJSONObject();
		
		result.put("reqOrgCode", reqOrgCode);
		result.put("deviceId", deviceId);
		result.put("deviceOS", deviceOS);
		result.put("svcTrId", svcTrId);
		result.put("svcCode", svcCode);
		result.put("authTechCode", authTechCode);
		result.put("regWayCode", regWayCode);
		result.put("regConfToken", regConfToken);
		result.put("userKData", userKData);
		result.put("appSignData", appSignData);
		result.put("certRegToken", certRegToken);
		
		return result;
	}

	
	@Override
	public void setJSONObject(JSONObject json) 
			throws JSONException, KFTCBioOpenException {
		// If the base class throws here, none of the eleven fields has changed yet.
		super.setJSONObject(json);
		
		// Each key must exist and hold a non-null value, otherwise KFTCBioOpenException names that
		// key. A JSON null is rejected the same way as a missing key.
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

		// The four registration-specific keys that follow are checked with the same rule as the
		// common ones above.
		if (json.has("regWayCode") && !json.isNull("regWayCode")) {
			regWayCode = json.getString("regWayCode");
		} else {
			throw new KFTCBioOpenException("regWayCode is null");
		}
		
		if (json.has("regConfToken") && !json.isNull("regConfToken")) {
			regConfToken = json.getString("regConfToken");
		} else {
			throw new KFTCBioOpenException("regConfToken is null");
		}
		
		if (json.has("userKData") && !json.isNull("userKData")) {
			userKData = json.getString("userKData");
		} else {
			throw new KFTCBioOpenException("userKData is null");
		}
		
		if (json.has("appSignData") && !json.isNull("appSignData")) {
			appSignData = json.getString("appSignData");
		} else {
			throw new KFTCBioOpenException("appSignData is null");
		}
		
		// Last check in the chain. For JSON that lacks only certRegToken, the first ten fields are
		// already replaced when the exception is thrown.
		if (json.has("certRegToken") && !json.isNull("certRegToken")) {
			certRegToken = json.getString("certRegToken");
		} else {
			throw new KFTCBioOpenException("certRegToken is null");
		}
	}
} // Class End
