package unnamed

interface ErrorListener {
    fun onSuccess(sessionId: String, token: String)
    fun onError(errorCode: Int, errorMessage: String)
}
