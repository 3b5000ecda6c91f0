/*
 * Passes the exception's code and message to the pending request; both must be non-null.
 */
package unnamed

import com.barun.appiron.android.AppIronException

fun reportError(authenticator: AppIronAuthenticator, error: AppIronException) {
    authenticator.getPendingRequestOf()!!.onError(error.getErrorCode(), error.getErrorMessage()!!)
}
