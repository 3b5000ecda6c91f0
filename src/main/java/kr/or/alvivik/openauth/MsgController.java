/*
 * Sends protocol messages over HTTPS and turns the replies into message objects, keeping session
 * state between calls. The typed processMessageClient posts a request's JSON to the server base
 * URL joined with its msgType and parses the reply through MsgBaseMessage. It stores any returned
 * cookie and the reply date, then rejects replies of the wrong class or with a code other than
 * "0000". The stored cookie is sent with later typed requests.
 */
package kr.or.alvivik.openauth;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;

public class MsgController implements Serializable {

	public String cookieStr = null;
	public int cfSessionDuringTime;
	public boolean cfIsLogin;	
	public Date cfSessionSuccTime;

	public String serverResponseDate;

	/**
	 * The cookie parameter hides the field, so this call neither reads nor updates the stored
	 * cookie. The raw reply body is returned in a Message under "jsonMessage".
	 */
	public Message processMessageClient(String url, String jsonMessage, String cookieStr, boolean retry)
			throws KFTCBioOpenException, JSONException {

		String jsonResponse = null;

		try {

			KFTCBioOpenDebug.print("[ServerManager] Start");

			jsonResponse = KFTCBioOpenHttpsController.sendRequest(url, jsonMessage, false, cookieStr)[0];

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new KFTCBioOpenException(e1.getMessage());
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new KFTCBioOpenException(e1.getMessage());
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
			throw new KFTCBioOpenException(e1.getMessage());
		}

		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("jsonMessage", jsonResponse);
		msg.setData(bundle);

		return msg;
	}


	public MsgBaseRespMsg processMessageClient(MsgBaseReqMsg reqMsg, Class<?> checkClass) throws KFTCBioOpenExceptionNetCon,
	KFTCBioOpenException, KFTCBioOpenExceptionNetData {
		MsgBaseRespMsg respMsg = null;

		// Transport and TLS setup failures map to KFTCBioOpenExceptionNetCon, and unparsable
		// replies map to KFTCBioOpenExceptionNetData.
		try {
			KFTCBioOpenDebug.print("[ServerManager] Start");
			// The base URL comes from the fido.auth.server system property when it is set.
			String[] responseStr = KFTCBioOpenHttpsController.sendRequest(System.getProperty("fido.auth.server", "https://auth-server.example/") + reqMsg.getMsgType(),
					reqMsg.getJSONObject().toString(), false, cookieStr);

			String jsonStr = responseStr[0];
			KFTCBioOpenDebug.print("[ServerManager] responseStr :" + jsonStr);
			// The parse lands in MsgBaseMessage's static slot, and the reply is read back from
			// there.
			MsgBaseMessage.getInstance(jsonStr);
			KFTCBioOpenDebug.print("[ServerManager] getMessage");
			respMsg = (MsgBaseRespMsg)MsgBaseMessage.getMessage();
			if(responseStr[1] != null) {
				cookieStr = responseStr[1];	
			}

			KFTCBioOpenDebug.print("[ServerManager] Cookie : " + (cookieStr != null ? "set" : "null"));
			serverResponseDate = responseStr[2];				
		} catch (NoSuchAlgorithmException e) {
			throw new KFTCBioOpenExceptionNetCon(e.getMessage());
		} catch (IOException e) {
			throw new KFTCBioOpenExceptionNetCon(e.getMessage());
		} catch (KeyManagementException e) {
			throw new KFTCBioOpenExceptionNetCon(e.getMessage());
		} catch (JSONException e) {
			throw new KFTCBioOpenExceptionNetData(e.getMessage());			
		}

		// The type is checked first: isInstance is false for null, so a missing or wrong-class
		// reply fails before getRspCode is called on it.
		checkMessageType(respMsg, checkClass);
		checkError(respMsg);
		
		// Only replies that passed both checks refresh the session time.
		if(cfIsLogin) {
			cfSessionSuccTime = new Date();
		}		

		return respMsg;
	}	
	
    /**
     * Renders the stack trace into a string so it can go through the debug printer.
     */
    private void stacktrace(Throwable e) {
    	StringWriter sw;
    	PrintWriter pw;
    	
        sw = new StringWriter();
        pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        KFTCBioOpenDebug.print(sw.toString());
    }
    
	private void checkError(MsgBaseRespMsg respMsg) throws KFTCBioOpenException {
		// Comparing from the literal side makes a null rspCode fail the check instead of throwing;
		// the failing code becomes the exception message.
		if(!"0000".equals(respMsg.getRspCode())) {
			throw new KFTCBioOpenException(respMsg.getRspCode());
		}
	}
	
	private void checkMessageType(MsgBaseRespMsg respMsg, Class<?> checkClass) throws KFTCBioOpenExceptionNetData {
		if(!checkClass.isInstance(respMsg)) {
			throw new KFTCBioOpenExceptionNetData("respMsg is null");
		}
	}
	
	public int getCfSessionDuringTime() {
		return cfSessionDuringTime;
	}

	public void setCfSessionDuringTime(int cfSessionDuringTime) {
		this.cfSessionDuringTime = cfSessionDuringTime;
	}


	public boolean isCfIsLogin() {
		return cfIsLogin;
	}


	public void setCfIsLogin(boolean cfIsLogin) {
		this.cfIsLogin = cfIsLogin;
	}


	public Date getCfSessionSuccTime() {
		return cfSessionSuccTime;
	}


	public void setCfSessionSuccTime(Date cfSessionSuccTime) {
		this.cfSessionSuccTime = cfSessionSuccTime;
	}	

	public static void disConnect() throws KFTCBioOpenException {
		KFTCBioOpenHttpsController.disConnect();
	}	
}
