package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - 생체인증 해제 응답 메세지 항목
 * </pre>
 */
public class MsgRspFIARevokeMsg extends MsgBaseRespMsg {
		
	private String		reqOrgCode;		//서비스 신청 이용기관부호

	public MsgRspFIARevokeMsg() {
		super("rspFIARevoke");
	}
	
	/**
	 * 생체인증 해제 응답 메세지 항목 생성자
	 * @param rspCode:String 사용하지 않음
	 * @param rspMsg:String 응답 메세지
	 */		
	public MsgRspFIARevokeMsg(String rspCode, String rspMsg) {
		// rspCode is ignored and reqOrgCode is not set, so getJSONObject omits reqOrgCode until
		// setReqOrgCode or setJSONObject supplies it.
		super("rspFIARevoke", rspMsg);
	}
	
	/**
	 * 생체인증 해제 응답 메시지 데이터를 지정
	 * @param jsonObj:JSONObject 생체인증 해제 응답 메시지 데이터를 JSONObject 타입으로 지정
	 */		
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException {
		super.setJSONObject(jsonObj);
		
		// Optional field: absent or JSON null leaves the current reqOrgCode unchanged.
		if (jsonObj.has("reqOrgCode") && !jsonObj.isNull("reqOrgCode")) {
		reqOrgCode = jsonObj.getString("reqOrgCode");
		}
	}
	
	/**
	 * 생체인증 해제 응답 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */	
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();
		jsonObj.put("reqOrgCode", reqOrgCode);

		return jsonObj;
	}
	
	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}

	public void setReqOrgCode(String reqOrgCode) {
		this.reqOrgCode = reqOrgCode;
		
	}

	public String getReqOrgCode() {
		return reqOrgCode;
	}
}
