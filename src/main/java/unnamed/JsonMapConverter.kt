/*
 * Serializes a map with a new default Gson into a JsonObject tree.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.JsonObject

object JsonMapConverter {
    @JvmStatic
    fun toJsonObject(map: Map<*, *>): JsonObject = Gson().toJsonTree(map).asJsonObject
}
