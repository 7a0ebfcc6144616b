/*
 * Starts /bin/sh on a native pseudo-terminal through PtySession. It checks that the shell sees a
 * terminal, gets the resize and reports its exit code through onExit.
 */
package org.dordevel.terminal

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.dordevel.terminal.pty.NativePty
import org.dordevel.terminal.pty.PtySession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PtySessionTest {
    @Test
    fun nativeSessionIsATerminalThatResizesAndReportsItsExitCode() {
        // StringBuffer is synchronized, because the session's callback appends output while the
        // test thread reads it.
        val output = StringBuffer()
        val exited = CountDownLatch(1)
        var code = -1
        val session = PtySession(
            command = "/bin/sh",
            args = emptyList(),
            onOutput = { bytes, count -> output.append(String(bytes, 0, count)) },
            onExit = { code = it; exited.countDown() },
        )
        assertTrue(NativePty.isLoaded())
        assertTrue(session.getPid() > 0)
        // The order is rows then columns, so stty size must print 33 97.
        session.resize(33, 97)
        session.write("tty; stty size; exit 7\r")
        assertTrue(exited.await(10, TimeUnit.SECONDS))
        assertEquals(7, code)
        // Closing a session whose shell has ended still releases its terminal.
        val masters = {
            File("/proc/self/fd").listFiles()!!.count { runCatching { Files.readSymbolicLink(it.toPath()).endsWith("ptmx") }.getOrDefault(false) }
        }
        val open = masters()
        session.close()
        assertEquals(open - 1, masters())
        assertTrue(output.toString(), Regex("/dev/pts/\\d+").containsMatchIn(output))
        assertTrue(output.toString(), output.contains("33 97"))
    }
}
