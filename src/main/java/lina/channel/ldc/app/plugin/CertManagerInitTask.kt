/*
 * Imports a certificate and reports the outcome to the web side. The import result map comes from
 * CertImport2Lambda, and the save runs through CertSaveAction; both run on Dispatchers.IO while
 * this coroutine suspends. Before the save, the certificate storage mode is chosen from the
 * plugin's platform-level flag. If the save succeeds, an event is dispatched to requestId. If it
 * fails, the code and message are sent back through evaluateCallback and the same JSON is reported
 * to CrashReporter.
 */
package lina.channel.ldc.app.plugin

import com.google.gson.JsonObject
import com.dalleria.ksw.RSKSWCertManager
import com.dalleria.ksw.RSKSWDefine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.ReadException
import unnamed.CommonDialog

/**
 * 인증서 관리자 초기화 및 생성 요청 비즈니스 로직
 */
class CertManagerInitTask(
    private val plugin: CertPlugin,
    private val requestId: String
) {
    suspend fun execute() {
        // Raon SDK 초기화에 필요한 context 지정
        val raonCertManager = RSKSWCertManager.getInstance(plugin.activity)

        val resultRequest = withContext(Dispatchers.IO) { CertImport2Lambda(plugin).invoke() }

        val resultCode = Ref.ObjectRef<String>()
        // The cast throws if the key is absent or maps to a non-String value, so a malformed map
        // stops the task before any storage setting.
        resultCode.element = resultRequest[CommonDialog.decode("")] as String
        val resultMessage = Ref.ObjectRef<String>()
        resultMessage.element = resultRequest[CommonDialog.decode("")] as String

        // 인증서 저장 모드 설정
        if (plugin.isQOrLater) {
            raonCertManager.setCertSavingMode(RSKSWDefine.STORAGE_APP)
        } else {
            raonCertManager.setCertSavingMode(RSKSWDefine.STORAGE_EXTERNAL)
        }

        // resultCode and resultMessage go in as refs, so the failure branch sends whatever values
        // they hold after the save.
        val certResult = withContext(Dispatchers.IO) { CertSaveAction(resultCode, raonCertManager, plugin, resultMessage).execute() }

        // 인증서 메모리 생성 저장 성공/실패 여부
        if (certResult) {
            val jsonObject = JsonObject()
            jsonObject.addProperty(CommonDialog.decode(""), ReadException.decode(""))
            plugin.dispatchEvent(requestId, jsonObject)
        } else {
            val jsonObject = JsonObject()
            jsonObject.addProperty(CommonDialog.decode(""), resultCode.element)
            jsonObject.addProperty(ReadException.decode(""), resultMessage.element)
            plugin.evaluateCallback(requestId, jsonObject)

            CrashReporter.instance.reportError(LogCategory.CERT, CommonDialog.decode(""), "${ReadException.decode("")}$jsonObject")
        }
    }
}
