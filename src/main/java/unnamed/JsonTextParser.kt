package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Thin wrapper around Gson's JSON parsing entry points.
 */
object JsonTextParser {

    /**
     * Parses [json] as a JSON object.
     */
    fun parseObject(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    fun getJSONObject(json: String): JsonObject = parseObject(json)

    /**
     * Parses [json] as a JSON array.
     */
    fun parseArray(json: String): JsonArray = JsonParser.parseString(json).asJsonArray
}
