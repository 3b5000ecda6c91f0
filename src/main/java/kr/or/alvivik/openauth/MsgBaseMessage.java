/*
 * Parses a JSON string into the message class registered for its msgType and keeps the result in a
 * static field shared by every instance. getInstance builds the JSONObject, and makeJSONObject
 * creates the matching class through its no-argument constructor and calls its setJSONObject by
 * reflection. getJSONString, getMessageName and getMessage read that static field, so they reflect
 * the latest successful parse, whichever instance is used.
 */
package kr.or.alvivik.openauth;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgBaseMessage implements Serializable {
	private static MsgBaseMsg message = null;
	private static Map<String, Class<? extends MsgBaseMsg>> CLASS_MAP = new HashMap<String, Class<? extends MsgBaseMsg>>();

	static {
		CLASS_MAP.put("reqSSConnect", MsgReqSSConnectMsg.class);
		CLASS_MAP.put("reqFIAReg", MsgReqFIARegMsg.class);
		CLASS_MAP.put("reqFIAAuth", MsgReqFIAAuthMsg.class);
		CLASS_MAP.put("reqFIARevoke", MsgReqFIARevokeMsg.class);
		CLASS_MAP.put("rspSSConnect", MsgRspSSConnectMsg.class);
		CLASS_MAP.put("rspFIAReg", MsgRspFIARegMsg.class);
		CLASS_MAP.put("rspFIAAuth", MsgRspFIAAuthMsg.class);
		CLASS_MAP.put("rspFIARevoke", MsgRspFIARevokeMsg.class);
	}

	public String getJSONString() throws JSONException {
		return message.getJSONString();
	}

	private void makeJSONObject(JSONObject jo) throws JSONException {
		Iterator<String> iter = CLASS_MAP.keySet().iterator();
		MsgBaseMsg msg = null;
		while(iter.hasNext()) {
			String key = iter.next();
			if(key.equals(jo.getString("msgType"))) {
				Class<?> cl = CLASS_MAP.get(key);
				try {
					msg = (MsgBaseMsg) cl.newInstance();
					// getDeclaredMethod finds only methods the class declares itself. Each
					// registered class must therefore declare setJSONObject, or the resulting
					// NoSuchMethodException surfaces as a JSONException.
					Method m = cl.getDeclaredMethod("setJSONObject", JSONObject.class);
					m.invoke(msg, jo);
				} catch (Exception e) {
					if(e instanceof InvocationTargetException) {
						if(e.getCause() == null) {
							throw new JSONException(e.toString());
						}
						
						if(e.getCause() instanceof JSONException) {
							throw (JSONException) e.getCause();
						}
						
						throw new JSONException(e.getLocalizedMessage());
					}
					
					if(e instanceof JSONException) {
						throw (JSONException) e;
					}
					
					throw new JSONException(e.toString());
				}
				break;
			}
		}

		// msg stays null when no key matches msgType, and the stored message then keeps its
		// earlier value.
		if(msg == null) {
			throw new JSONException("not defined JSON message");
		} else {
			message = msg;
		}
	}

	public static MsgBaseMsg getMessage() {
		return message;
	}

	public static MsgBaseMessage getInstance(String message) throws JSONException {
		MsgBaseMessage bmMessage = new MsgBaseMessage();
		JSONObject jo = new JSONObject(message);
		bmMessage.makeJSONObject(jo);

		return bmMessage;
	}

	public String getMessageName() {
		return message.getMsgType();
	}
}
