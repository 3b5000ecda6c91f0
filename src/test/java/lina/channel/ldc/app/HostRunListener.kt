/*
 * Installs a default uncaught-exception handler for the test JVM, both when JUnit starts a run and
 * on direct calls to install.
 */
package lina.channel.ldc.app

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The host's part of a device: Android gives every process a default uncaught-exception handler, which a
 * plain JVM lacks; Crashlytics hands uncaught exceptions on to it, and ends the process when there is none.
 */
class HostRunListener : RunListener() {
    override fun testRunStarted(description: Description?) = install()

    companion object {
        // Prints the thread name and exception to standard error and replaces any earlier default
        // handler.
        fun install() = Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("uncaught in ${thread.name}: $e")
        }
    }
}
