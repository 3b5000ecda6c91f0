package kr.or.alvivik.openauth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;

/**
 * Session task. It opens a server session with the client nonce: the session's MsgController and
 * the session ID (the session cookie) are set on KFTCBioOpenManager, and the callback gets the
 * input bundle plus "nonceS" on the background thread of doInBackground. Failure becomes an
 * error code in onPostExecute.
 */
public class MsgProcessConnect extends AsyncTask<Bundle, Void, Throwable> {
	private Context context = null;
	private Handler.Callback callback = null;
	public Bundle data = null;
	public MsgController msgController = null;
	public MsgReqSSConnectMsg reqSSConnectMsg = null;
	public MsgRspSSConnectMsg rspSSConnectMsg = null;

	public MsgProcessConnect(Context context, Handler.Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public Throwable doInBackground(Bundle... bundles) {
		data = bundles[0];
		try {
			msgController = new MsgController();
			reqSSConnectMsg = new MsgReqSSConnectMsg(data.getString("DATA_KEY_SITE_CODE"), data.getString("nonceC"));
			KFTCBioOpenDebug.print("reqSSConnectMsg : " + reqSSConnectMsg.getJSONString());
			rspSSConnectMsg = (MsgRspSSConnectMsg) msgController.processMessageClient(reqSSConnectMsg, MsgRspSSConnectMsg.class);
		} catch (KFTCBioOpenException e) {
			return e;
		} catch (JSONException e) {
			return e;
		} catch (KFTCBioOpenExceptionNetCon e) {
			return e;
		} catch (KFTCBioOpenExceptionNetData e) {
			return e;
		}
		String cookie = msgController.cookieStr;
		if (cookie == null || rspSSConnectMsg.getNonceS() == null) {
			return new KFTCBioOpenExceptionNetData("session is null");
		}
		KFTCBioOpenManager.setMsgController(msgController);
		KFTCBioOpenManager.setSessionId(cookie.substring(cookie.indexOf('=') + 1));
		try {
			data.putString("nonceS", rspSSConnectMsg.getNonceS());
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
		KFTCBioOpenDebug.print("MsgProcessConnect onPostExecute");
		MsgProcessReg.reportError("MsgProcessConnect", context, result);
	}
}
