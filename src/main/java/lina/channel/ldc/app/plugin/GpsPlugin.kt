/*
 * Answers location queries from web page script and runs a request chain that ends in live
 * position updates. getCurrentLocation stores the caller's callback id, checks that the location
 * service is on, then asks the activity for the permissions. The permission callback calls back
 * into onLocationPermissionGranted or onLocationPermissionDenied. A grant sends a reply to the
 * callback id and starts repeated fused-location updates that go to locationCallback. Closing
 * either refusal dialog answers the same callback id through evaluateCallback and reports to
 * CrashReporter. onPluginCreate must run before any of this, since it sets the lateinit client and
 * callback.
 */
package lina.channel.ldc.app.plugin

import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonObject
import lina.channel.ldc.app.R
import lina.channel.ldc.app.core.AbstractActivity
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.SessionException
import lina.channel.ldc.app.manager.WriteException
import unnamed.CommonDialog
import unnamed.DebugLogger

/**
 * GPS 정보 플러그인
 * **/
class GpsPlugin : PluginInterface {
    companion object {
        // 플러그인 명칭
        private val TAG = ""

        // 필요 권한
        private val PERMISSIONS = arrayOf(
            WriteException.decodeString(""),
            SessionException.decodeString("")
        )
    }

    // 위치 콜백
    private lateinit var locationCallback: LocationResultCallback

    // 퓨전 위치 클라이언트
    internal lateinit var fusedLocationClient: FusedLocationProviderClient

    // 콜백 아이디
    internal lateinit var callbackId: String

    /**
     * constructor
     * **/
    constructor(activity: AbstractActivity, webView: WebView) : super(activity, webView)

    /**
     * 플러그인 생성 시 호출됨
     * **/
    override fun onPluginCreate(activity: AbstractActivity) {
        // This method sets the two lateinit fields. If startLocationUpdates ran before it, reading
        // fusedLocationClient or locationCallback would throw an uninitialized-property exception.
        DebugLogger.validateDetail(
            (SessionException.decodeString("") +
                    TAG +
                    WriteException.decodeString("")).trimIndent()
        )

        // 콜백 초기화
        locationCallback = LocationResultCallback(this)

        // gps 위치 제공자
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
    }

    /**
     * 플러그인 액티비티 추가시
     * **/
    override fun onPluginAdd() {
        DebugLogger.checkDebugText(WriteException.decodeString(""))
    }

    /**
     * 플러그인 액티비티 제거
     * **/
    override fun onPluginDestroy() {
        DebugLogger.checkDebugText(SessionException.decodeString(""))
    }

    /**
     * 뒤로가기
     * **/
    override fun onPluginBackPressed(): Boolean {
        DebugLogger.checkDebugText(SessionException.decodeString(""))
        return false
    }

    /**
     * 플러그인 결과 전달
     * **/
    override fun onPluginActivityResult(resultCode: Int, data: Intent?) {
        DebugLogger.checkDebugText(WriteException.decodeString(""))
    }

    /**
     * Gps 서비스 활성화 여부 체크
     * **/
    @JavascriptInterface
    fun isLocationServiceEnabled(): String {
        DebugLogger.checkDebugText(SessionException.decodeString(""))

        // 서비스 관리자
        val locationManager = activity
            .getSystemService(WriteException.decodeString("")) as LocationManager

        // 버전이 다를 때 분기 처리
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // isLocationEnabled exists only from API 28 (P), so older devices fall back to the
            // single-provider check below. Either way the Boolean goes to script as the text true
            // or false.
            return locationManager.isLocationEnabled.toString()
        }

        // 제공자 활성화 체크
        return locationManager.isProviderEnabled(WriteException.decodeString("")).toString()
    }

    /**
     * Gps 권한 체크
     * **/
    @JavascriptInterface
    fun isLocationPermissionEnabled(): String {
        DebugLogger.checkDebugText(WriteException.decodeString(""))
        // The result is also returned as text, and hasPermissions is checked against the whole
        // PERMISSIONS array at once.
        return activity.hasPermissions(PERMISSIONS).toString()
    }

    /**
     * 현재 Gps 정보 전달
     * **/
    @JavascriptInterface
    fun getCurrentLocation(callbackId: String) {
        DebugLogger.validateMessage(SessionException.decodeString("") + callbackId)
        // The id is stored in a shared field that the dialogs and startLocationUpdates read later.
        // A second call before the first finishes sends every pending reply to the newer id.
        this.callbackId = callbackId

        // 서비스 체크
        if (isLocationServiceEnabled() == WriteException.decodeString("")) {
            showLocationServiceDialog()
            return
        }
        // 서비스 허용되어 있음
        requestLocationPermission()
    }

    /**
     * 권한 요청
     * **/
    private fun requestLocationPermission() {
        DebugLogger.checkDebugText(SessionException.decodeString(""))

        // The callback holds this plugin and routes the outcome to onLocationPermissionGranted or
        // onLocationPermissionDenied below.
        val callback = GpsPermissionCallback(this)
        activity.requestPermissions(PERMISSIONS, callback)
    }

    // 권한 요청 결과 (GpsPermissionCallback)
    fun onLocationPermissionGranted() = startLocationUpdates()

    fun onLocationPermissionDenied() = showLocationPermissionDialog()

    /**
     * 위치 권한 다이얼로그 전달
     * **/
    private fun showLocationPermissionDialog() {
        DebugLogger.checkDebugText(WriteException.decodeString(""))
        val dialog = CommonDialog(activity)
        dialog.setMessage(R.string.permission_alert_gps_msg)
        // The settings button only opens the app settings screen, so script gets no reply on that
        // path.
        dialog.setPositiveButton(R.string.btn_move_setting) {
            activity.openAppSettings(false)
        }
        // Closing answers script with the callback id saved by getCurrentLocation, then logs the
        // refusal under LogCategory.LOCATION.
        dialog.setNegativeButton(R.string.btn_close) {
            // 거부
            evaluateCallback(
                callbackId,
                JsonObject().apply {
                    addProperty(WriteException.decodeString(""), SessionException.decodeString(""))
                }
            )
            CrashReporter.reportError(
                LogCategory.LOCATION,
                WriteException.decodeString(""),
                SessionException.decodeString("")
            )
        }
        dialog.show()
    }

    /**
     * 위치 서비스 허용 다이얼로그 전달
     * **/
    private fun showLocationServiceDialog() {
        DebugLogger.checkDebugText(SessionException.decodeString(""))

        // 가이드 다이얼로그 동작
        activity.runOnUiThread {
            // The dialog is built inside runOnUiThread because JavascriptInterface methods are
            // called on a WebView background thread, and dialogs must be created on the UI thread.
            val dialog = CommonDialog(activity)
            dialog.setMessage(R.string.permission_alert_gps_service_msg)
            dialog.setPositiveButton(R.string.btn_move_setting) {
                // The intent action is decoded at runtime. As with the other settings button, this
                // path sends no reply to script.
                activity.startActivity(Intent(SessionException.decodeString("")))
            }
            dialog.setNegativeButton(R.string.btn_close) {
                // 거부
                evaluateCallback(
                    callbackId,
                    JsonObject().apply {
                        addProperty(WriteException.decodeString(""), SessionException.decodeString(""))
                    }
                )
                CrashReporter.reportError(
                    LogCategory.LOCATION,
                    WriteException.decodeString(""),
                    SessionException.decodeString("")
                )
            }
            dialog.show()
        }
    }

    /**
     * 위치 정보 요청
     * **/
    private fun startLocationUpdates() {
        // The reply below goes out before updates are requested, so script hears back before any
        // location fix exists. Each call then registers a high-accuracy request with a 5000 ms
        // interval, and its results go to locationCallback on the main looper.
        DebugLogger.checkDebugText(WriteException.decodeString(""))

        // 정상
        dispatchEvent(
            callbackId,
            JsonObject().apply {
                addProperty(WriteException.decodeString(""), SessionException.decodeString(""))
            }
        )

        // 정보 갱신 요청 설정
        val locationRequest = LocationRequest.Builder(5000)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .build()

        // 갱신 요청
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }
}
