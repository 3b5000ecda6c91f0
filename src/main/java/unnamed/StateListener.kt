package unnamed

// States of the security scan, as SecurityScanner reports them to its listener.
interface StateListener {
    fun onStart()
    fun onResume()
    fun onStop()
}
