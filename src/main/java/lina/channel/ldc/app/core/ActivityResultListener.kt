package lina.channel.ldc.app.core

import android.content.Intent

/**
 * 액티비티 결과를 반환하는 리스너 인터페이스
 */
interface ActivityResultListener {
    fun onActivityResult(resultCode: Int, data: Intent?)
}
