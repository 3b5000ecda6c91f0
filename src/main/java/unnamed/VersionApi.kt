/*
 * Declares a Retrofit call that fetches version data as raw JSON for an OS path segment, with
 * caching and connection reuse turned off, through one lazily created service.
 */
package unnamed

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface VersionApi {

    @GET("public/common/v1/version/{os}")
    @Headers("Connection:close", "Cache-Control: no-cache, no-store")
    suspend fun fetchVersion(@Path("os") os: String): JsonObject

    companion object {
        val service: VersionApi by lazy {
            ApiService.getInstance().create(VersionApi::class.java)
        }
    }

}
