/*
 * Runs a revoke request off the UI thread. doInBackground derives an AES key and IV from the two
 * nonces in the input Bundle and a slice of the current session ID, then encrypts the device ID
 * and the app signature with them. It builds a MsgReqFIARevokeMsg, sends it through the shared
 * MsgController, and passes the original Bundle to the callback once a response arrives. The
 * failures it catches are returned as a Throwable instead of thrown, and onPostExecute turns that
 * Throwable into a numeric code for KFTCBioOpenManager.sendErrorCode. A null result means success
 * and sends nothing.
 */
package kr.or.alvivik.openauth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;

public class MsgProcessRevoke extends AsyncTask<Bundle,Void,Throwable> {
	
	/**
	 * The context is used to read the app signature and to send error codes, and the callback
	 * receives the success Message.
	 */
	private Context context = null;
	private Handler.Callback callback = null;
	
    public Bundle data = null;
    /**
     * Looked up once, when the task object is created, not when it runs.
     */
    public MsgController msgController = KFTCBioOpenManager.getMsgController();
    public MsgReqFIARevokeMsg reqFIARevokeMsg = null;			//등록 취소 요청 JSON
    public MsgRspFIARevokeMsg rspFIARevokeMsg = null;			//등록 취소 응답 JSON 
    public String result = null;								//결과 값
	
    /**
     * Request values collected by doInBackground: deviceId and appSignData hold encrypted text,
     * deviceOS is fixed, and the rest are copied from the Bundle.
     */
    public String reqOrgCode = null;
    public String deviceId = null;
    public String deviceOS = null;
    public String svcTrId = null;
    public String svcCode = null;
    public String authTechCode = null;
    public String authToken = null;
    public String userSignData = null;
    public String appSignData = null;
    
	public MsgProcessRevoke (Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public Throwable doInBackground(Bundle... bundles) {
		// Only the first Bundle is read, and executing with no argument fails here before any
		// catch applies.
		data = bundles[0];
		byte[] hash = null;
		String plainDeviceId = null;
		String nonceC = null;
		String nonceS = null;
		String sessionV = null;
		byte[] aesKey = null;
		byte[] aesIv = null;
		
    	//client nonce
		nonceC = data.getString("nonceC");
    	//server nonce
    	nonceS = data.getString("nonceS");
    	sessionV = KFTCBioOpenManager.getSessionId();
		
		try {	
	    	// Keeps the 8 characters at indices 4 to 11 of the session ID. A session ID that is null
	    	// or shorter than 12 characters fails here, as a crypto error.
	    	sessionV = sessionV.substring(4, 12);

			KFTCBioOpenDebug.print("nonceC : "+nonceC);
			KFTCBioOpenDebug.print("nonceS : "+nonceS);
			KFTCBioOpenDebug.print("sessionV : "+sessionV);

            // 앞 16바이트는 IV, 뒤 16바이트는 AES 키
            hash = KFTCBioOpenCrypto.sha256(nonceC+nonceS+sessionV);
            aesIv = new byte[16];
            aesKey = new byte[16];
            System.arraycopy(hash, 0, aesIv, 0, 16);
            System.arraycopy(hash, 16, aesKey, 0, 16);

			reqOrgCode = data.getString("DATA_KEY_SITE_CODE");
			plainDeviceId = data.getString("DATA_KEY_DEVICE_ID");
            // A missing device ID is reported through the same crypto error path as a failed
            // encryption.
            if (plainDeviceId == null) throw new KFTCBioOpenExceptionCrypto("plainDeviceId is null");
			// The ID is encrypted as bytes in the platform default charset, and the same key and
			// IV encrypt appSignData below.
			deviceId = KFTCBioOpenCrypto.aesEncrypt(aesKey, aesIv, plainDeviceId.getBytes());

			// Fixed value for every revoke request, not read from the Bundle.
			deviceOS = "1";
			svcTrId = data.getString("DATA_KEY_TRID");
			svcCode = data.getString("DATA_KEY_SVC_CODE");
			authTechCode = data.getString("DATA_KEY_AUTH_TECH_CODE");

            authToken = data.getString("DATA_KEY_AUTH_TOKEN");
            userSignData = data.getString("DATA_KEY_USER_SIGN_DATA");
            appSignData = KFTCBioOpenCrypto.aesEncrypt(aesKey, aesIv, KFTCBioOpenDeviceInfo.getAppSignData(context).getBytes());
		} catch (Throwable e) {
			return new KFTCBioOpenExceptionCrypto(e.getMessage());
		}
		
		// Network and message errors are returned rather than thrown, so that onPostExecute can
		// map each of them to an error code.
		try {
            reqFIARevokeMsg = new MsgReqFIARevokeMsg(
                    reqOrgCode,
                    deviceId,
                    deviceOS,
                    svcTrId,
                    svcCode,
                    authTechCode,
                    authToken,
                    userSignData,
                    appSignData);
            KFTCBioOpenDebug.print("reqFIAAuthMsg : "+ reqFIARevokeMsg.getJSONString());

            // Sends the request and casts the reply to the response class passed along with it.
            rspFIARevokeMsg = (MsgRspFIARevokeMsg) msgController.processMessageClient(reqFIARevokeMsg, MsgRspFIARevokeMsg.class);
		} catch (KFTCBioOpenException e) {
			return e;
		} catch (JSONException e) {
			return e;			
		} catch (KFTCBioOpenExceptionNetCon e) {
			return e;
		} catch (KFTCBioOpenExceptionNetData e) {
			return e;
		}

		try {
			// A null response that came without an exception is reported as a connection failure.
			if (rspFIARevokeMsg != null) {
                Message message = new Message();
                message.setData(data);
                // The callback runs on the AsyncTask worker thread, and its Message carries the
                // original input Bundle, not any response field.
                if (callback != null)
                    callback.handleMessage(message);
                else
                    return new KFTCBioOpenException("Callback is null");
			} else {
				return new KFTCBioOpenExceptionNetCon("reqFIARevokeMsg is null"); 
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return e;
		}

		return null;
	}
	
	@Override
	public void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		KFTCBioOpenDebug.print("MsgProcessRevoke onPostExecute");
		if (result != null) {
			// For KFTCBioOpenException the message is treated as a server result code and
			// converted by convertWasError. The other branches send a fixed code per exception
			// type, and -4499 covers a null message or any unlisted type.
			if (result instanceof KFTCBioOpenException) {
				String resultCode = result.getMessage();
				if (resultCode != null) {
					KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+result.getMessage());
					KFTCBioOpenManager.sendErrorCode(context, KFTCBioOpenErrorCode.convertWasError(resultCode));
				} else {
					KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+"Unknown(Code is null)");
					KFTCBioOpenManager.sendErrorCode(context, -4499);
				}
			} else if (result instanceof KFTCBioOpenExceptionCrypto) {
				KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+"Encrypt or Decrypt Fail");
				KFTCBioOpenManager.sendErrorCode(context, -4203);
			} else if (result instanceof KFTCBioOpenExceptionNetCon) {
				KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+"Network Connect Fail");
				KFTCBioOpenManager.sendErrorCode(context, -4401);
			} else if (result instanceof KFTCBioOpenExceptionNetData) {
				KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+"Network Data Processing Fail"+ result.getMessage());
				KFTCBioOpenManager.sendErrorCode(context, -4402);
			} else {
				KFTCBioOpenDebug.print("[MsgProcessRevoke] Error : "+"Unknown Error : "+result.getMessage());
				KFTCBioOpenManager.sendErrorCode(context, -4499);
			}
		}
	}
	
	/**
	 * Only delegates to AsyncTask, since doInBackground never publishes progress.
	 */
	@Override
	public void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}
}
