/*
 * Callback receiving either a session id and a token, or an error code and a message.
 */
package unnamed

interface AuthResultListener {
    fun onSuccess(sessionId: String, token: String)
    fun onError(errorCode: Int, errorMessage: String)
}
