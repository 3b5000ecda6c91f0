/*
 * Acts as a one-shot location listener. It takes the newest location from a result, logs it, and
 * dispatches its latitude and longitude to plugin.callbackId. It then unregisters itself from
 * fusedLocationClient.
 */
package lina.channel.ldc.app.plugin

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.JsonObject
import lina.channel.ldc.app.manager.PluginLoadException
import unnamed.DebugLogger
import unnamed.DelayedTimer

class LocationResultCallback(private val plugin: GpsPlugin) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // 가장 최근에 조회된 위치 결과 추출
        val lastLocation = locationResult.locations.last()
        val lat = lastLocation.latitude
        val lon = lastLocation.longitude
        
        // 디버그 로그 출력
        DebugLogger.validateMessage(DelayedTimer.decodeString("") + lat + PluginLoadException.decode("") + lon)
        
        // 위치 정보 이벤트 전송
        plugin.dispatchEvent(plugin.callbackId, JsonObject().apply {
            addProperty(PluginLoadException.decode(""), DelayedTimer.decodeString(""))
            addProperty(PluginLoadException.decode(""), lat)
            addProperty(DelayedTimer.decodeString(""), lon)
        })
        
        // 위치 업데이트 중단
        plugin.fusedLocationClient.removeLocationUpdates(this)
    }
}
