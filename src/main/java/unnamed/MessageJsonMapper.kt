package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tms.sdk.bean.Msg
import com.tms.sdk.bean.PushMsg
import kotlin.reflect.full.memberProperties
import lina.channel.ldc.app.manager.ManagerStrings

/**
 * Mapper for converting push message models into JSON.
 */
object MessageJsonMapper {

    /**
     * Converts a [Msg] instance into a JSON string using all non-null
     * String/Number/Boolean/Char properties.
     */
    fun toJsonString(msg: Msg): String = toJsonObject(msg).toString()

    /**
     * Converts a [Msg] instance into a [JsonObject] by reflecting over
     * String/Number/Boolean/Char properties.
     */
    fun toJsonObject(msg: Msg): JsonObject {
        val obj = JsonObject()
        msg::class.memberProperties.forEach { prop ->
            val name = prop.name
            val value = prop.call(msg) ?: return@forEach
            when (value) {
                is String -> obj.addProperty(name, value)
                is Number -> obj.addProperty(name, value)
                is Boolean -> obj.addProperty(name, value)
                is Char -> obj.addProperty(name, value)
            }
        }
        return obj
    }

    /**
     * Builds the JSON payload for a [PushMsg].
     *
     * Missing string fields become empty strings; when the contents carry no
     * array under the expected key, an empty JSON array is added instead.
     */
    fun toPushJson(msg: PushMsg): JsonObject {
        val obj = JsonObject()
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.msgId ?: "")
        obj.addProperty(ManagerStrings.decode(""), msg.notiTitle ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.notiMsg ?: "")
        obj.addProperty(ManagerStrings.decode(""), msg.notiImg ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.message ?: "")
        obj.addProperty(ManagerStrings.decode(""), msg.sound ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.msgType ?: "")
        obj.addProperty(ManagerStrings.decode(""), msg.category ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.style ?: "")
        obj.addProperty(ManagerStrings.decode(""), msg.frameDelayTime ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.notificationId)
        obj.addProperty(ManagerStrings.decode(""), msg.thumbnail ?: "")
        obj.addProperty(AppIronAuthenticator.decryptString(""), msg.colorize ?: "")

        val dataObj = JsonTextParser.parseObject(msg.data)
        if (dataObj.has(AppIronAuthenticator.decryptString(""))) {
            obj.addProperty(ManagerStrings.decode(""), dataObj.get(AppIronAuthenticator.decryptString("")).asString)
        }

        if (!msg.contents.isNullOrEmpty() && JsonTextParser.parseObject(msg.contents).has(AppIronAuthenticator.decryptString(""))) {
            val contentsObj = JsonTextParser.parseObject(msg.contents)
            obj.add(ManagerStrings.decode(""), contentsObj.get(AppIronAuthenticator.decryptString("")).asJsonArray)
        } else {
            obj.add(AppIronAuthenticator.decryptString(""), JsonArray())
        }
        return obj
    }
}
