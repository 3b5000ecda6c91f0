// Stand-in for the TMS push SDK's server requests. The server can't be had (its URL is hidden in the app),
// so each request works on the state the server would keep, which TMS holds on the device.
package com.tms.sdk.api.request

import android.content.Context
import com.tms.sdk.TMS
import com.tms.sdk.api.APIResult
import com.tms.sdk.bean.Msg
import org.json.JSONObject

private fun ok(body: JSONObject? = null) = APIResult(APIResult.SUCCESS, "success", body)
private fun fail(code: String, msg: String) = APIResult(code, msg, null)

// Registers this device and its push token.
class DeviceCert(private val context: Context?) {
    fun request(callback: (APIResult) -> Unit) {
        val tms = TMS.getInstance(context!!)
        tms.prefs.edit().putBoolean("device_cert", true).apply()
        callback(ok(JSONObject().put("pushToken", tms.pushToken ?: "")))
    }
}

class Login(private val context: Context?) {
    fun request(custId: String, callback: (APIResult, JSONObject?, JSONObject?) -> Unit) {
        val tms = TMS.getInstance(context!!)
        if (custId.isEmpty()) return callback(fail("100", "no customer id"), null, null)
        tms.prefs.edit().putString("cust_id", custId).apply()
        callback(ok(JSONObject().put("custId", custId)), null, null)
    }
}

class Logout(private val context: Context?) {
    fun request(callback: (APIResult, JSONObject?, JSONObject?) -> Unit) {
        val tms = TMS.getInstance(context!!)
        if (tms.prefs.getString("cust_id", null) == null) return callback(fail("101", "not logged in"), null, null)
        tms.prefs.edit().remove("cust_id").apply()
        callback(ok(), null, null)
    }
}

// Stores the consent to notices and to marketing messages.
class SetConfig(private val context: Context?) {
    fun request(msgFlag: Boolean, notiFlag: Boolean, callback: (APIResult, String, String) -> Unit) {
        val tms = TMS.getInstance(context!!)
        val msg = if (msgFlag) "Y" else "N"
        val noti = if (notiFlag) "Y" else "N"
        tms.prefs.edit().putString("msg_flag", msg).putString("noti_flag", noti).apply()
        callback(ok(JSONObject().put("msgFlag", msg).put("notiFlag", noti)), msg, noti)
    }
}

class GetConfig(private val context: Context?) {
    fun request(callback: (APIResult, String, String, String) -> Unit) {
        val tms = TMS.getInstance(context!!)
        val msg = tms.prefs.getString("msg_flag", null)
        val noti = tms.prefs.getString("noti_flag", null)
        if (msg == null || noti == null) return callback(fail("102", "no push config"), "", "", "")
        callback(ok(JSONObject().put("msgFlag", msg).put("notiFlag", noti)), msg, noti, tms.pushToken ?: "")
    }
}

// The inbox: all messages, one group's, a page of them, or a page of the unread ones.
class NewMsg(private val context: Context?) {
    private fun answer(list: List<Msg>, callback: (APIResult, ArrayList<Msg>) -> Unit) =
        callback(ok(JSONObject().put("count", list.size)), ArrayList(list))

    private fun page(list: List<Msg>, page: Int, size: Int) =
        list.sortedByDescending { it.regDate }.drop(((page - 1).coerceAtLeast(0)) * size).take(size)

    fun request(callback: (APIResult, ArrayList<Msg>) -> Unit) =
        answer(TMS.getInstance(context!!).messages(), callback)

    fun request(grpCd: String, callback: (APIResult, ArrayList<Msg>) -> Unit) =
        answer(TMS.getInstance(context!!).messages().filter { it.msgGrpCd == grpCd }, callback)

    fun request(page: Int, size: Int, callback: (APIResult, ArrayList<Msg>) -> Unit) =
        answer(page(TMS.getInstance(context!!).messages(), page, size), callback)

    fun request(unreadOnly: Boolean, page: Int, size: Int, callback: (APIResult, ArrayList<Msg>) -> Unit) =
        answer(page(TMS.getInstance(context!!).messages().filter { !unreadOnly || it.readYn != "Y" }, page, size), callback)
}

class ReadMsg(private val context: Context?) {
    fun request(msgId: String?, callback: (APIResult) -> Unit) {
        val tms = TMS.getInstance(context!!)
        val list = tms.messages()
        if (list.none { it.msgId == msgId }) return callback(fail("200", "no message $msgId"))
        tms.saveMessages(list.map { if (it.msgId == msgId) it.copy(readYn = "Y") else it })
        callback(ok(JSONObject().put("msgId", msgId)))
    }
}
