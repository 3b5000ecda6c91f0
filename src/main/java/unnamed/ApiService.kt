/*
 * Builds one Retrofit instance lazily under a lock and reuses it afterward; an OkHttp interceptor
 * can redirect each call just before it is sent.
 */
package unnamed

import java.util.concurrent.TimeUnit
import lina.channel.ldc.app.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The Retrofit client of the app's API server, BuildConfig.API_URL. The system property "lina.api.url"
// (read at each request) sends the requests to another server's root instead, e.g. a local one.
object ApiService {
    /**
     * Null until the first getInstance call stores the built instance.
     */
    private var retrofit: Retrofit? = null

    /**
     * Connect and read each time out after 10 seconds.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(): Retrofit = retrofit ?: Retrofit.Builder()
        .baseUrl(BuildConfig.API_URL)
        .client(
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val target = System.getProperty("lina.api.url")?.toHttpUrlOrNull()
                    val request = chain.request()
                    // Only the scheme, host and port are replaced; path and query stay as built
                    // from the base URL, and an unparsable property leaves the request unchanged.
                    chain.proceed(
                        if (target == null) request else request.newBuilder().url(
                            request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
                        ).build()
                    )
                }
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .also { retrofit = it }
}
