package kr.or.alvivik.openauth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;

/**
 * Authentication task. With the session key from the nonces and session ID it encrypts the device ID
 * and app signature and sends the OTP and user signature. The callback gets the input bundle plus
 * "centerPubVer", "centerSignData" and "certAccToken" on the background thread; when the server
 * refuses, the callback gets null. Other failures become an error code in onPostExecute.
 */
public class MsgProcessAuth extends AsyncTask<Bundle, Void, Throwable> {
	private Context context = null;
	private Handler.Callback callback = null;
	public Bundle data = null;
	public MsgController msgController = KFTCBioOpenManager.getMsgController();
	public MsgReqFIAAuthMsg reqFIAAuthMsg = null;
	public MsgRspFIAAuthMsg rspFIAAuthMsg = null;

	public MsgProcessAuth(Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public Throwable doInBackground(Bundle... bundles) {
		data = bundles[0];
		String deviceId;
		String appSignData;
		try {
			String[] encrypted = MsgProcessReg.encryptDeviceInfo(context, data);
			deviceId = encrypted[0];
			appSignData = encrypted[1];
		} catch (Throwable e) {
			return new KFTCBioOpenExceptionCrypto(e.getMessage());
		}
		try {
			reqFIAAuthMsg = new MsgReqFIAAuthMsg(
					data.getString("DATA_KEY_SITE_CODE"),
					deviceId,
					"1",
					data.getString("DATA_KEY_TRID"),
					data.getString("DATA_KEY_SVC_CODE"),
					data.getString("DATA_KEY_AUTH_TECH_CODE"),
					data.getString("DATA_KEY_AUTH_TOKEN"),
					data.getString("DATA_KEY_AUTH_TYPE"),
					data.getString("DATA_KEY_TRAN_HASH"),
					data.getString("DATA_KEY_PUBKEY"),
					data.getString("DATA_KEY_USER_SIGN_DATA"),
					appSignData,
					data.getString("DATA_KEY_CERT_AUTH_INFO"));
			KFTCBioOpenDebug.print("reqFIAAuthMsg : " + reqFIAAuthMsg.getJSONString());
			rspFIAAuthMsg = (MsgRspFIAAuthMsg) msgController.processMessageClient(reqFIAAuthMsg, MsgRspFIAAuthMsg.class);
		} catch (KFTCBioOpenException e) {
			KFTCBioOpenDebug.print("[MsgProcessAuth] Refused : " + e.getMessage());
			if (callback != null) {
				callback.handleMessage(null);
			}
			return null;
		} catch (JSONException e) {
			return e;
		} catch (KFTCBioOpenExceptionNetCon e) {
			return e;
		} catch (KFTCBioOpenExceptionNetData e) {
			return e;
		}
		try {
			data.putString("centerPubVer", rspFIAAuthMsg.getCenterPubVer());
			data.putString("centerSignData", rspFIAAuthMsg.getCenterSignData());
			data.putString("certAccToken", rspFIAAuthMsg.getCertAccToken());
			Message message = new Message();
			message.setData(data);
			if (callback != null)
				callback.handleMessage(message);
			else
				return new KFTCBioOpenException("Callback is null");
		} catch (Throwable e) {
			e.printStackTrace();
			return e;
		}
		return null;
	}

	@Override
	public void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		KFTCBioOpenDebug.print("MsgProcessAuth onPostExecute");
		MsgProcessReg.reportError("MsgProcessAuth", context, result);
	}
}
