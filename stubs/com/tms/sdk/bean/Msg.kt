// Stand-in for the TMS push SDK: a message of the inbox.
package com.tms.sdk.bean

import org.json.JSONObject

data class Msg(
    val msgId: String,
    val msgGrpCd: String = "",
    val pushTitle: String = "",
    val pushMsg: String = "",
    val appLink: String = "",
    val msgType: String = "",
    val regDate: String = "",
    val readYn: String = "N",
) {
    fun toJson(): JSONObject = JSONObject().put("msgId", msgId).put("msgGrpCd", msgGrpCd).put("pushTitle", pushTitle)
        .put("pushMsg", pushMsg).put("appLink", appLink).put("msgType", msgType).put("regDate", regDate).put("readYn", readYn)

    companion object {
        fun fromJson(o: JSONObject) = Msg(
            o.getString("msgId"), o.optString("msgGrpCd"), o.optString("pushTitle"), o.optString("pushMsg"),
            o.optString("appLink"), o.optString("msgType"), o.optString("regDate"), o.optString("readYn", "N"),
        )
    }
}
