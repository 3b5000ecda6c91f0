/*
 * Runs a device registration off the main thread. doInBackground encrypts the device ID and app
 * signature with encryptDeviceInfo, builds a registration request from the input bundle and sends
 * it through the shared message controller. On success it adds the server's reply value to that
 * same bundle and hands the bundle to the callback before the task ends. No step throws out of the
 * task: each failure is returned as a Throwable. onPostExecute then runs on the main thread and
 * passes that result to reportError, which turns a failure into a numeric error code and ignores
 * null.
 */
package kr.or.alvivik.openauth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;

/**
 * Registration task. With the session key from the nonces and session ID it encrypts the device ID
 * and app signature and sends the registration (user public key, registration token, cert token).
 * The callback gets the input bundle plus the server's "eNIDCN" (the registration number encrypted
 * to the user's public key) on the background thread; failure becomes an error code in
 * onPostExecute.
 */
public class MsgProcessReg extends AsyncTask<Bundle, Void, Throwable> {
	private Context context = null;
	private Handler.Callback callback = null;
	public Bundle data = null;
	/**
	 * Fetched once, when the task is constructed, so the task uses whatever controller the manager
	 * holds at that moment.
	 */
	public MsgController msgController = KFTCBioOpenManager.getMsgController();
	public MsgReqFIARegMsg reqFIARegMsg = null;
	public MsgRspFIARegMsg rspFIARegMsg = null;

	public MsgProcessReg(Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public Throwable doInBackground(Bundle... bundles) {
		// Only the first bundle is read, and keys added further down are put into this same
		// bundle, which the callback then receives.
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
			reqFIARegMsg = new MsgReqFIARegMsg(
					data.getString("DATA_KEY_SITE_CODE"),
					deviceId,
					"1",
					data.getString("DATA_KEY_TRID"),
					data.getString("DATA_KEY_SVC_CODE"),
					data.getString("DATA_KEY_AUTH_TECH_CODE"),
					data.getString("DATA_KEY_REG_WAY_CODE"),
					data.getString("DATA_KEY_REG_TOKEN"),
					data.getString("DATA_KEY_PUBKEY"),
					appSignData,
					data.getString("DATA_KEY_CERT_TOKEN"));
			KFTCBioOpenDebug.print("reqFIARegMsg : " + reqFIARegMsg.getJSONString());
			// The reply is cast to the class it was requested as. Each of the four caught types is
			// returned unchanged, so reportError maps it by its own type.
			rspFIARegMsg = (MsgRspFIARegMsg) msgController.processMessageClient(reqFIARegMsg, MsgRspFIARegMsg.class);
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
			data.putString("eNIDCN", rspFIARegMsg.getENidcn());
			Message message = new Message();
			message.setData(data);
			// This runs on the background thread, before onPostExecute. Without a callback the
			// task still fails, although the server has already answered.
			if (callback != null)
				callback.handleMessage(message);
			else
				return new KFTCBioOpenException("Callback is null");
		} catch (Throwable e) {
			// Anything thrown while storing the reply or inside the callback ends up here. It is
			// returned, so reportError maps it by type.
			e.printStackTrace();
			return e;
		}
		// A null result marks success, so onPostExecute reports nothing.
		return null;
	}

	@Override
	public void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		KFTCBioOpenDebug.print("MsgProcessReg onPostExecute");
		reportError("MsgProcessReg", context, result);
	}

	/**
	 * The device ID and the app signature, encrypted under the session key made from the nonces and the
	 * session ID (the IV is the first half of its hash, the key the second).
	 */
	static String[] encryptDeviceInfo(Context context, Bundle data) throws Exception {
		// Characters 4 to 11 of the session ID, eight in all, follow the two nonces in the hash
		// input. A session ID shorter than 12 characters makes substring throw.
		String sessionV = KFTCBioOpenManager.getSessionId().substring(4, 12);
		byte[] hash = KFTCBioOpenCrypto.sha256(data.getString("nonceC") + data.getString("nonceS") + sessionV);
		byte[] aesIv = new byte[16];
		byte[] aesKey = new byte[16];
		System.arraycopy(hash, 0, aesIv, 0, 16);
		System.arraycopy(hash, 16, aesKey, 0, 16);
		return new String[] {
				KFTCBioOpenCrypto.aesEncrypt(aesKey, aesIv, data.getString("DATA_KEY_DEVICE_ID").getBytes()),
				KFTCBioOpenCrypto.aesEncrypt(aesKey, aesIv, KFTCBioOpenDeviceInfo.getAppSignData(context).getBytes())};
	}

	/** Sends the error code of a failed message task, as MsgProcessRevoke does; null is success. */
	static void reportError(String task, Context context, Throwable result) {
		if (result == null) {
			return;
		}
		KFTCBioOpenDebug.print("[" + task + "] Error : " + result.getMessage());
		// The branches are tested in this order, so a result that matches several types takes the
		// first. A KFTCBioOpenException with a null message skips conversion and sends -4499.
		if (result instanceof KFTCBioOpenException) {
			String resultCode = result.getMessage();
			KFTCBioOpenManager.sendErrorCode(context, resultCode != null ? KFTCBioOpenErrorCode.convertWasError(resultCode) : -4499);
		} else if (result instanceof KFTCBioOpenExceptionCrypto) {
			KFTCBioOpenManager.sendErrorCode(context, -4203);
		} else if (result instanceof KFTCBioOpenExceptionNetCon) {
			KFTCBioOpenManager.sendErrorCode(context, -4401);
		} else if (result instanceof KFTCBioOpenExceptionNetData) {
			KFTCBioOpenManager.sendErrorCode(context, -4402);
		} else {
			// JSONException, exceptions thrown by the callback and every other type fall through
			// to here.
			KFTCBioOpenManager.sendErrorCode(context, -4499);
		}
	}
}
