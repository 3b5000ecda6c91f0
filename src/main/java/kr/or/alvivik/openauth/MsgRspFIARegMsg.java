package kr.or.alvivik.openauth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * <p/>
 * Description : KFTC SDK - 생체인증 등록 응답 메세지 항목
 * </pre>
 */
public class MsgRspFIARegMsg extends MsgBaseRespMsg {

	/**
	 * The field is eNidcn, but the JSON key is "eNIDCN" in both setJSONObject and getJSONObject.
	 * The two must change together.
	 */
	private String		eNidcn;		// 등록결과 센터에서 응답받은 eNIDCN 값.
	
	public MsgRspFIARegMsg() {
		super("rspFIAReg");
	}
	
	/**
	 * 생체인증 등록 응답 메세지 항목 생성자
	 * @param rspCode:String 사용하지 않음
	 * @param rspMsg:String 응답 메세지
	 * @param eNidcn:String 등록결과 센터에서 응답받은 eNIDCN 값
	 */	
	public MsgRspFIARegMsg(String rspCode, String rspMsg, String eNidcn) {
		// rspCode is ignored; only rspMsg is passed to the base class.
		super("rspFIAReg", rspMsg);
		this.eNidcn = eNidcn;

	}
	
	/**
	 * getJSONObject()의 역함수
	 * @param jsonObj: JSONObject previously returned by getJSONObject()
	 */		
	public void setJSONObject(JSONObject jsonObj) throws JSONException, KFTCBioOpenException  {
		super.setJSONObject(jsonObj);

		// Optional: if the key is absent or null, eNidcn keeps its previous value.
		if (jsonObj.has("eNIDCN") && !jsonObj.isNull("eNIDCN")) {
			eNidcn = jsonObj.getString("eNIDCN");
		}
	}


	/**
	 * 생체인증 등록 응답 메세지 항목을 담은 JSONObject 리턴
	 * @return JSONObject.
	 */		
	public JSONObject getJSONObject() throws JSONException {
		JSONObject jsonObj = super.getJSONObject();
		jsonObj.put("eNIDCN", eNidcn);
		return jsonObj;
	}

	public String getJSONString() throws JSONException {
		return getJSONObject().toString();
	}

	public void setENidcn(String eNidcn) {
		this.eNidcn = eNidcn;
	}

	public String getENidcn() {
		return eNidcn;
	}
}
