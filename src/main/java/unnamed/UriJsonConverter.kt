/*
 * Turns a Uri into a flat JsonObject: its string is split into at most two parts, stored under two
 * keys, and then each query parameter is added under its own name.
 */
package unnamed

import android.net.Uri
import com.google.gson.JsonObject
import lina.channel.ldc.app.manager.WriteException

object UriJsonConverter {
    fun toJson(uri: Uri): JsonObject {
        val uriString = uri.toString()
        val split = uriString.split(WriteException.decodeString(""), WriteException.decodeString(""))
        val pathObject = JsonObject()
        pathObject.addProperty(WriteException.decodeString(""), split[0])
        // Throws if the separator does not appear, since split then yields one element.
        pathObject.addProperty(WriteException.decodeString(""), split[1])
        val query = uri.queryParameterNames
        query.forEach {
            // A repeated parameter contributes only its first value.
            pathObject.addProperty(it, uri.getQueryParameter(it))
        }
        return pathObject
    }

}
