/*
 * Three callbacks, one per scan event, each without arguments.
 */
package unnamed

// States of the security scan, as SecurityScanner reports them to its listener.
interface StateListener {
    fun onThreatDetected()
    fun onScannerStarted()
    fun onMalwareDetected()
}
