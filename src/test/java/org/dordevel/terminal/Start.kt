/*
 * The README's start command: launches MainActivity under Robolectric, then types each line of
 * standard input into the active pane's shell followed by Enter and prints that pane's screen.
 */
package org.dordevel.terminal

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Ui.start()
        System.`in`.bufferedReader().forEachLine { line ->
            val pane = activity.activeTab!!.activePane
            pane.ptySession!!.write("$line\r")
            Ui.settle(1000)
            println("----- ${pane.buffer.rows}x${pane.buffer.cols} after: $line")
            for (row in 0 until pane.buffer.rows) println(pane.buffer.getLineString(row).trimEnd())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
