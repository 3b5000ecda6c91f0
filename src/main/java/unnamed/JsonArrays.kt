/*
 * Builds a Gson array from mixed values. Nested arrays are flattened into it, other JSON elements
 * and primitives are appended, and values of any other type are skipped silently.
 */
package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonElement

object JsonArrays {
    fun toJsonArray(elements: Array<out Any>): JsonArray {
        val array = JsonArray()
        for (element in elements) {
            // A JsonArray is spliced in element by element rather than nested. Its branch must
            // come before the JsonElement branch, because a JsonArray is also a JsonElement.
            when (element) {
                is JsonArray -> array.addAll(element)
                is JsonElement -> array.add(element)
                is Number -> array.add(element)
                is String -> array.add(element)
                is Char -> array.add(element)
                is Boolean -> array.add(element)
            }
        }
        return array
    }
}
