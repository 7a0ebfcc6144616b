/*
 * Test helper: drives MainActivity's Compose UI the way a user does, by finding nodes in every
 * window (dialogs included) by their text or content description and running their actions.
 */
package org.dordevel.terminal

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.dordevel.terminal.model.TerminalTab
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object Ui {
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(1500) }

    /**
     * Lets shells answer and the main looper run what it posted, frames included, then lays out
     * what changed: Compose does that while drawing, which Robolectric's windows never do.
     */
    fun settle(millis: Long = 300) {
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun tabs(activity: MainActivity): List<TerminalTab> =
        MainActivity::class.java.getDeclaredField("tabs").apply { isAccessible = true }.get(activity) as List<TerminalTab>

    /** Screen text of a buffer, one line per row. */
    fun screen(tab: TerminalTab?): String = tab!!.activePane.buffer.let { b -> (0 until b.rows).joinToString("\n") { b.getLineString(it) } }

    /** Whether a row of the screen reads exactly [line], trailing blanks aside. */
    fun shows(tab: TerminalTab?, line: String): Boolean = screen(tab).lines().any { it.trimEnd() == line }

    private fun roots(): List<RootForTest> {
        val out = mutableListOf<RootForTest>()
        fun walk(view: View) {
            if (view is RootForTest) out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        val global = WindowManagerGlobal.getInstance()
        global.viewRootNames.forEach { walk(global.getRootView(it)) }
        return out
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun find(label: String): List<SemanticsNode> = nodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) ||
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
    }

    fun click(label: String, index: Int = 0) {
        find(label).filter { SemanticsActions.OnClick in it.config }[index].config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(label: String, text: String) {
        find(label).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }
}
