/*
 * Fetches a result map from CertImport1Lambda on Dispatchers.IO and branches on its code. On one
 * code it generates a number and dispatches it split into three four-character parts. On another
 * it hands off to plugin.getCertNumber. Any other code returns the code and message through
 * evaluateCallback.
 */
package lina.channel.ldc.app.plugin

import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lina.channel.ldc.app.manager.WriteException
import unnamed.CommonDialog

/**
 * 인증서 인식번호 요청 비즈니스 로직
 */
class RequestCertNumberTask(
    private val plugin: CertPlugin,
    private val requestId: String
) {
    suspend fun execute() {
        val resultRequest = withContext(Dispatchers.IO) { CertImport1Lambda(plugin).invoke() }
        val resultCode = resultRequest[WriteException.decode("")] as String
        val resultMessage = resultRequest[WriteException.decode("")] as String

        if (resultCode == WriteException.decode("")) {
            // 번호 생성
            val randomNumber = plugin.icrProtocol.generatedNumber()
            // The generated number must have at least 12 characters or substring throws;
            // "123456789012" becomes "1234", "5678", "9012", and anything past index 11 is
            // dropped.
            val firstPart = randomNumber.substring(0, 4) // 0-3 반환
            val secondPart = randomNumber.substring(4, 8) // 4-7 반환
            val thirdPart = randomNumber.substring(8, 12) // 8-11 반환

            val randomJsonObject = JsonObject()
            randomJsonObject.addProperty(WriteException.decode(""), firstPart)
            randomJsonObject.addProperty(CommonDialog.decode(""), secondPart)
            randomJsonObject.addProperty(WriteException.decode(""), thirdPart)
            plugin.dispatchEvent(requestId, randomJsonObject)
        } else if (resultCode == CommonDialog.decode("")) {
            plugin.getCertNumber(requestId)
        } else {
            val jsonObject = JsonObject()
            jsonObject.addProperty(WriteException.decode(""), resultCode)
            jsonObject.addProperty(CommonDialog.decode(""), resultMessage)
            plugin.evaluateCallback(requestId, jsonObject)
        }
    }
}
