/*
 * Merges in place: target is modified and returned, and keys present in both take the source
 * value.
 */
package unnamed

import com.google.gson.JsonObject

object JsonFieldReader {
    // Copies every field of the source into the target (source wins) and returns the target.
    @JvmStatic
    fun merge(target: JsonObject, source: JsonObject): JsonObject {
        for ((key, value) in source.entrySet()) target.add(key, value)
        return target
    }
}
