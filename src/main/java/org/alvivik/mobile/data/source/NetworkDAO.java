/*
 * Sends a string body by HTTP POST to one fixed address with OkHttp and hands back the raw
 * response. The client is built once per instance by the field initializer, from preference
 * values. When the preference flag is set, the client uses the platform's default trust manager,
 * body-level logging, configured timeouts and a retry interceptor. If building the trust setup
 * fails, or the flag is off, it falls back to a plain default client. I/O failures during a send
 * are rethrown as NetworkIOException.
 */
package org.alvivik.mobile.data.source;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.alvivik.mobile.CommonPreferences;
import org.alvivik.mobile.exception.IllegalImplementException;
import org.alvivik.mobile.exception.NetworkIOException;

/**
 * 통신 클래스<br/>
 * 통신 API는 OKHTTP3 공개 라이브러리를 사용한다.
 **/

public class NetworkDAO {

	/** okhttp 통신 객체 */
	private final OkHttpClient okHttpClient = createOkHttpClient();
	/** 전송 대상 주소 */
	private final String targetAddress;
	/** 전송 데이터 형태 */
	private final String mediaType;

	/**
	 * The client is already built by the field initializer before these assignments run;
	 * createOkHttpClient reads only preferences, not these fields.
	 */
	public NetworkDAO(String targetAddress, String mediaType) {
		this.targetAddress = targetAddress;
		this.mediaType = mediaType;
	}

	/**
	 * <p>서버에 데이터 전송 후 응답 받는다.</p>
	 *
	 * @param sendData 전송 데이터
	 */
	public Response send(String sendData) throws IllegalImplementException, NetworkIOException {
		Response response;

		try {
			// Null or empty addresses are rejected before any request is built.
			if (targetAddress == null || "".equals(targetAddress)) {
				throw new IllegalImplementException("잘못된 파라메터(targetAddress=" + targetAddress + ") 전달");
			}

			Request request = new Request.Builder()
				.url(targetAddress)
				.post(RequestBody.create(MediaType.parse(mediaType), sendData))
				.addHeader("Accept-Encoding", CommonPreferences.getEncoding())
				.addHeader("User-Agent", "")
				.build();

			// The call is synchronous and blocks the calling thread; the caller receives the open
			// response and is responsible for closing it.
			response = okHttpClient.newCall(request).execute();
		} catch (IOException e) {
			throw new NetworkIOException("네트워크 통신 실패", e);
		}

		return response;
	}

	/**
	 * <p>OkhttpClient 세팅을 한다</p>
	 * @see #platformTrustOkhttpClientBuilder()
	 *
	 * @return				OkHttpClient
	 **/
	private OkHttpClient createOkHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		OkHttpClient result;

		if (CommonPreferences.isAcceptUncertificatedSSL()) {
			builder = platformTrustOkhttpClientBuilder();

			if (builder == null) {
				// Fallback when no trust setup could be made: a default client without the
				// logging, timeouts or retry interceptor.
				return new OkHttpClient();
			}

			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
			loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

			// Added before the retry interceptor, so it wraps it and logs the single outgoing
			// request and only the final response that the retry loop returns.
			builder.addInterceptor(loggingInterceptor);

			result = builder.connectTimeout(CommonPreferences.getConnectTimeoutSec(), TimeUnit.SECONDS)
				.writeTimeout(CommonPreferences.getWriteTimeoutSec(), TimeUnit.SECONDS)
				.readTimeout(CommonPreferences.getReadTimeoutSec(), TimeUnit.SECONDS)
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request originalRequest = chain.request();

						Response response = null;

						boolean responseOK = false;
						int tryCount = 0;

						// Retries until a 2xx response or the configured count is reached, and
						// returns the last response; each failed one is closed before its retry.
						// With a count of 0, no request is sent and null is returned.
						while (!responseOK && tryCount < CommonPreferences.getNetworkRetryCount()) {
							try {
								if (response != null) {
									response.close();
								}
								// Reissues the same original request each time. For a count of 3
								// with replies 500, 500, 200, the first two are closed and the 200
								// is returned; with three 500s, the third 500 is returned.
								response = chain.proceed(originalRequest);
								responseOK = response.isSuccessful();

								// Counted only after proceed returns; an exception from proceed
								// leaves the loop at once with no further tries.
								tryCount++;
							} catch (Throwable e) {
								throw e;
							}
						}

						return response;
					}
				}).build();
		} else {
			result = new OkHttpClient();
		}
		return result;
	}

	/**
	 * <p>
	 * 플랫폼 기본 인증서 및 호스트명 검증을 사용하는 OkHttpClient.Builder를 생성한다.<br>
	 * 생성에 실패하면 null을 반환한다.
	 * </p>
	 */

	private OkHttpClient.Builder platformTrustOkhttpClientBuilder() {
		OkHttpClient.Builder builder;

		try {
			TrustManagerFactory trustManagerFactory =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);

			X509TrustManager trustManager = null;
			// The first X509 trust manager found is used.
			for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					trustManager = (X509TrustManager) tm;
					break;
				}
			}
			if (trustManager == null) {
				return null;
			}

			final SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

			final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

			builder = new OkHttpClient.Builder()
				.sslSocketFactory(sslSocketFactory, trustManager);

		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			// A null result makes createOkHttpClient fall back to a default client.
			builder = null;
		}

		return builder;
	}
}
