/*
 * The authority is the package name plus .fileprovider and must match the provider's manifest
 * authority; files outside its configured paths are rejected with IllegalArgumentException.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

// content:// URIs for the app's files, through the FileProvider of the manifest (xml/provider_paths).
object FileUriProvider {
    @JvmStatic
    fun getUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
}
