package unnamed

import java.util.concurrent.TimeUnit
import lina.channel.ldc.app.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The Retrofit client of the app's API server, BuildConfig.API_URL (the system property "lina.api.url" points
// it elsewhere, e.g. at a local server).
object ApiService {
    private var retrofit: Retrofit? = null

    @JvmStatic
    @Synchronized
    fun getInstance(): Retrofit = retrofit ?: Retrofit.Builder()
        .baseUrl(System.getProperty("lina.api.url", BuildConfig.API_URL))
        .client(
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .also { retrofit = it }
}
