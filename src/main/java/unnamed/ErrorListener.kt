package unnamed

interface ErrorListener {
    fun onError(errorCode: String, errorMessage: String)
    fun onError(errorCode: Int, errorMessage: String)
}
