/*
 * Loads the dordevel-pty native library once, on first use of the object, and exposes its JNI entry
 * points for spawning, resizing, waiting on and closing PTY-backed processes.
 */
package org.dordevel.terminal.pty

import android.util.Log

object NativePty {
    private const val TAG = "NativePty"

    private var isLoaded = false

    /**
     * Any load failure, including a linking error, is caught so callers can check isLoaded() and
     * take a non-native path.
     */
    init {
        try {
            System.loadLibrary("dordevel-pty")
            isLoaded = true
        } catch (e: Throwable) {
            Log.w(TAG, "Native library dordevel-pty not loaded, using fallback: ${e.message}")
            isLoaded = false
        }
    }

    @JvmStatic
    external fun createSubprocess(
        cmd: String,
        args: Array<String>,
        envVars: Array<String>,
        cwd: String,
        processIdOut: IntArray
    ): Int

    fun isLoaded(): Boolean = isLoaded

    @JvmStatic
    external fun setPtyWindowSize(fd: Int, rows: Int, cols: Int, widthPx: Int, heightPx: Int)
    @JvmStatic
    external fun waitFor(pid: Int): Int
    @JvmStatic
    external fun close(fd: Int)
}
