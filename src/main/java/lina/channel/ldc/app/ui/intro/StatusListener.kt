/*
 * Handles the splash auth result: both paths first dismiss the loading dialog, then success
 * fetches the version while failure builds a prefixed error text and stores it in errorMessage.
 */
package lina.channel.ldc.app.ui.intro

import lina.channel.ldc.app.manager.TransportException
import unnamed.AuthResultListener
import unnamed.LoadingDialog

class StatusListener(private val viewModel: SplashViewModel) : AuthResultListener {
  override fun onSuccess(tag: String, message: String) {
    viewModel.loadingDialog.dismiss()
    viewModel.fetchVersion()
  }

  override fun onError(code: Int, message: String) {
    viewModel.loadingDialog.dismiss()
    val sb = StringBuilder()
    // Codes in the 11xx range get their own message prefix
    if (code / 100 == 11) {
      sb.append(LoadingDialog.decodeString(""))
    } else {
      // Other codes land here, e.g. 1203 gives 12, and integer division truncates toward zero, so
      // -1103 gives -11.
      sb.append(TransportException.decodeString(""))
    }
    // Format arguments go in as code, then message, appended after the chosen prefix.
    val errorInfo = String.format(LoadingDialog.decodeString(""), code, message)
    sb.append(errorInfo)
    viewModel.errorMessage.value = sb.toString()
  }
}
