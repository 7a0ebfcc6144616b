/*
 * Spawns a shell as soon as it is constructed, preferring a native PTY through NativePty and
 * otherwise falling back to ProcessBuilder. Both paths fill inputStream and outputStream and then
 * start two daemon threads. One is a reader that pushes chunks to onOutput, and the other is a
 * waiter that reports the exit code through onExit. The shared isRunning flag gates reading and
 * writing, and isClosed lets close() run once. Window resizing only has an effect on the native
 * path.
 */
package org.dordevel.terminal.pty

import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Represents a pseudo-terminal session that spawns a shell process.
 */
class PtySession(
    private val command: String = detectDefaultShell(),
    private val args: List<String> = defaultArgsFor(command),
    private val workingDirectory: String? = null,
    private val environment: Map<String, String> = emptyMap(),
    private val initialRows: Int = 24,
    private val initialCols: Int = 80,
    private val onOutput: (ByteArray, Int) -> Unit,
    private val onExit: (exitCode: Int) -> Unit
) {
    companion object {
        private const val TAG = "PtySession"

        /**
         * Candidates are checked in list order, so /system/bin/sh wins whenever it exists and is
         * executable, and the same path is returned if none qualify.
         */
        fun detectDefaultShell(): String {
            val candidates = listOf("/system/bin/sh", "/bin/bash", "/usr/bin/bash", "/bin/sh", "/system/bin/bash")
            for (path in candidates) {
                val file = File(path)
                if (file.exists() && file.canExecute()) return path
            }
            return "/system/bin/sh"
        }

        /**
         * Matching is by suffix, so "/bin/bash" and "/system/bin/sh" both get "-i" for an
         * interactive shell, while a command such as "/system/bin/toybox" gets no arguments.
         */
        fun defaultArgsFor(cmd: String): List<String> {
            return if (cmd.endsWith("sh") || cmd.endsWith("bash")) {
                listOf("-i")
            } else {
                emptyList()
            }
        }
    }

    /**
     * This flag is read and changed from the caller, reader and waiter threads, hence the atomic
     * type.
     */
    private val isRunning = AtomicBoolean(false)
    private val isClosed = AtomicBoolean(false)
    /**
     * This stays -1 on the fallback path, which turns resize and the native close into no-ops.
     */
    private var masterFd = -1
    private var pid = -1
    private var fallbackProcess: Process? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var readerThread: Thread? = null
    private var waitThread: Thread? = null
    private var parcelFileDescriptor: ParcelFileDescriptor? = null

    /**
     * Because start runs in the constructor, onOutput can fire on the reader thread before
     * construction finishes, and a failed fallback calls onExit(-1) synchronously.
     */
    init {
        start()
    }

    /**
     * Get the process ID of the spawned shell process.
     */
    fun getPid(): Int = pid

    /**
     * Start the PTY session and spawn the shell process.
     */
    private fun start() {
        // Caller entries are appended after these fixed ones. In the fallback map, later keys
        // overwrite earlier ones, so a caller-supplied TERM wins there.
        val envList = mutableListOf<String>()
        envList.add("TERM=xterm-256color")
        envList.add("COLORTERM=truecolor")
        envList.add("LANG=en_US.UTF-8")

        // PATH comes from the caller map, then the process environment, then a fixed default, and
        // the loop below skips it to avoid a second entry.
        val basePath = environment["PATH"] ?: System.getenv("PATH") ?: "/system/bin:/system/xbin"
        envList.add("PATH=$basePath")

        // For example, with an empty map, no HOME in the process environment and workingDirectory
        // "/data/x", this gives HOME=/data/x.
        val baseHome = environment["HOME"] ?: System.getenv("HOME") ?: workingDirectory ?: "/"
        envList.add("HOME=$baseHome")

        // POSIX sh reads the file named by ENV when interactive, so ~/.termxrc is only wired in if
        // the caller set no ENV and the file exists under HOME.
        if (!environment.containsKey("ENV")) {
            val rcFile = File(baseHome, ".termxrc")
            if (rcFile.exists()) {
                envList.add("ENV=${rcFile.absolutePath}")
            }
        }

        for ((key, value) in environment) {
            if (key != "PATH" && key != "HOME") {
                envList.add("$key=$value")
            }
        }

        val cwd = workingDirectory ?: baseHome

        if (NativePty.isLoaded()) {
            try {
                // A single-element array serves as an out-parameter for the child pid.
                val processIdOut = IntArray(1)
                val fd = NativePty.createSubprocess(
                    cmd = command,
                    args = args.toTypedArray(),
                    envVars = envList.toTypedArray(),
                    cwd = cwd,
                    processIdOut = processIdOut
                )
                // A negative descriptor or any thrown error falls through to startFallback.
                if (fd >= 0) {
                    masterFd = fd
                    pid = processIdOut[0]
                    isRunning.set(true)

                    NativePty.setPtyWindowSize(masterFd, initialRows, initialCols, 0, 0)

                    // ParcelFileDescriptor takes ownership of the descriptor, and both streams
                    // share it, so closing pfd closes the master.
                    val pfd = ParcelFileDescriptor.adoptFd(masterFd)
                    parcelFileDescriptor = pfd
                    val pfdFd = pfd.fileDescriptor
                    inputStream = FileInputStream(pfdFd)
                    outputStream = FileOutputStream(pfdFd)

                    startReader()
                    startWatcher()
                    return
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to start native PTY process, falling back: ${e.message}")
            }
        }

        startFallback(cwd, envList)
    }

    private fun startFallback(cwd: String, envList: List<String>) {
        try {
            val cmdList = mutableListOf(command)
            cmdList.addAll(args)
            val pb = ProcessBuilder(cmdList)
            // A missing or non-directory cwd falls back to "/" instead of failing the start.
            pb.directory(File(cwd).takeIf { it.exists() && it.isDirectory } ?: File("/"))
            
            val env = pb.environment()
            // Each entry is split at the first '=', so "A=b=c" sets A to "b=c". Entries with an
            // empty key or no '=' are skipped.
            for (e in envList) {
                val index = e.indexOf('=')
                if (index > 0) {
                    val k = e.substring(0, index)
                    val v = e.substring(index + 1)
                    env[k] = v
                }
            }
            // Without a terminal, stderr is merged so that onOutput also sees error output.
            pb.redirectErrorStream(true)
            val p = pb.start()
            fallbackProcess = p
            isRunning.set(true)
            
            inputStream = p.inputStream
            outputStream = p.outputStream
            
            startReader()
            startWatcherFallback(p)
        } catch (e: Exception) {
            Log.e(TAG, "Fallback shell execution failed: ${e.message}")
            isRunning.set(false)
            onExit(-1)
        }
    }

    private fun startReader() {
        readerThread = Thread {
            // The buffer is reused across reads, so onOutput must use or copy the first count
            // bytes before returning.
            val buffer = ByteArray(4096)
            try {
                val input = inputStream ?: return@Thread
                while (isRunning.get()) {
                    val count = input.read(buffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (count <= 0) break
                    onOutput(buffer, count)
                }
            } catch (e: Exception) {
                // Ignore close stream exceptions
            } finally {
                // The flag is cleared whether the stream ended or threw, so later writes are
                // dropped.
                isRunning.set(false)
            }
        }.apply {
            name = "PtyReader-$pid"
            isDaemon = true
            start()
        }
    }

    private fun startWatcher() {
        waitThread = Thread {
            // Waiting only happens when the native call produced a positive pid.
            if (pid > 0 && NativePty.isLoaded()) {
                val exitCode = NativePty.waitFor(pid)
                isRunning.set(false)
                onExit(exitCode)
            }
        }.apply {
            name = "PtyWaiter-$pid"
            isDaemon = true
            start()
        }
    }

    private fun startWatcherFallback(proc: Process) {
        waitThread = Thread {
            val exitCode = proc.waitFor()
            isRunning.set(false)
            onExit(exitCode)
        }.apply {
            // The fallback path has no pid to put in the name, since pid stays -1 there.
            name = "PtyWaiterFallback"
            isDaemon = true
            start()
        }
    }

    /**
     * Write input bytes/string to the PTY terminal stdin.
     */
    fun write(text: String) {
        // The text is encoded as UTF-8 to match the LANG value given to the shell.
        write(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Write raw bytes to the PTY terminal stdin.
     */
    fun write(bytes: ByteArray) {
        // Writes are dropped once the session is not running, and I/O errors are logged rather
        // than thrown.
        if (!isRunning.get()) return
        try {
            outputStream?.write(bytes)
            outputStream?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Error writing to PTY: ${e.message}")
        }
    }

    /**
     * Set the terminal window dimensions (size change of PTY).
     */
    fun resize(rows: Int, cols: Int, widthPx: Int = 0, heightPx: Int = 0) {
        // Only the native path has a master descriptor, so a fallback session ignores resizes.
        if (masterFd >= 0 && NativePty.isLoaded()) {
            try {
                NativePty.setPtyWindowSize(masterFd, rows, cols, widthPx, heightPx)
            } catch (e: Exception) {
                Log.e(TAG, "Error setting PTY window size: ${e.message}")
            }
        }
    }

    /**
     * Check if the PTY process is still running.
     */
    fun isAlive(): Boolean = isRunning.get()

    /**
     * Close the session and free native resources.
     */
    fun close() {
        // Only the first call proceeds, even after the shell has ended on its own, and repeated or
        // concurrent calls return at once.
        if (!isClosed.compareAndSet(false, true)) return
        isRunning.set(false)

        try {
            // Each close is wrapped separately so that one failure does not skip the rest.
            inputStream?.close()
        } catch (e: Exception) {}

        try {
            outputStream?.close()
        } catch (e: Exception) {}

        try {
            parcelFileDescriptor?.close()
        } catch (e: Exception) {}

        if (masterFd >= 0 && NativePty.isLoaded()) {
            // If ParcelFileDescriptor adopt was used, we don't close the FD twice
            if (parcelFileDescriptor == null) {
                try {
                    NativePty.close(masterFd)
                } catch (e: Exception) {}
            }
        }

        // Only the fallback path holds a Process object to destroy.
        fallbackProcess?.destroy()
        readerThread?.interrupt()
        waitThread?.interrupt()
    }
}
