/*
 * Drives MainActivity end to end through Ui: real shells in panes, the header's tab buttons with
 * close confirmation, search, preferences, sidebar saved commands, and splitting and closing
 * panes. Persistence is checked by reading config.json from disk after each change. A restart is
 * checked by starting a second activity on the same files directory.
 */
package org.dordevel.terminal

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import org.dordevel.terminal.Ui.click
import org.dordevel.terminal.Ui.find
import org.dordevel.terminal.Ui.screen
import org.dordevel.terminal.Ui.settle
import org.dordevel.terminal.Ui.shows
import org.dordevel.terminal.Ui.tabs
import org.dordevel.terminal.Ui.type
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the persisted file, so assertions see what was saved rather than in-memory state.
     */
    private fun config(activity: MainActivity) = JSONObject(File(activity.filesDir, "config.json").readText())

    @Test
    fun firstTabRunsTypedCommand() {
        val activity = Ui.start()
        assertEquals(1, tabs(activity).size)
        // The empty quotes make the echoed command line differ from its output, so a row reading
        // exactly hello can only be the output.
        activity.activeTab!!.activePane.ptySession!!.write("echo hel\"\"lo\r")
        settle(1000)
        assertTrue(screen(activity.activeTab), shows(activity.activeTab, "hello"))
        // A character whose bytes arrive in two reads still shows whole.
        activity.activeTab!!.activePane.ptySession!!.write("printf 'caf\\303'; sleep 0.5; printf '\\251\\n'\r")
        settle(1500)
        assertTrue(screen(activity.activeTab), shows(activity.activeTab, "café"))
    }

    @Test
    fun headerOpensSwitchesAndClosesTabsWithConfirmation() {
        val activity = Ui.start()
        val first = activity.activeTab!!.id
        click("New tab")
        assertEquals(2, tabs(activity).size)
        assertNotEquals(first, activity.activeTab!!.id)
        click(tabs(activity)[0].title)
        assertEquals(first, activity.activeTab!!.id)

        // Index 1 picks the second tab's close button. Cancel in the dialog keeps both tabs, and
        // Close removes only that tab.
        click("Close tab", 1)
        assertTrue(find("Quit DordeVel?").isNotEmpty())
        click("Cancel")
        assertEquals(2, tabs(activity).size)
        click("Close tab", 1)
        click("Close")
        assertEquals(listOf(first), tabs(activity).map { it.id })
        assertTrue(find("Quit DordeVel?").isEmpty())
    }

    @Test
    fun searchHighlightsMatchesUntilClosed() {
        val activity = Ui.start()
        val buffer = activity.activeTab!!.activePane.buffer
        activity.activeTab!!.activePane.ptySession!!.write("echo needle\r")
        settle(1000)
        click("Search")
        // Typing fills the active buffer's matches, and closing the bar must clear them and remove
        // match navigation.
        type("Search", "needle")
        assertTrue(buffer.searchMatches.isNotEmpty())
        click("Close search")
        assertTrue(buffer.searchMatches.isEmpty())
        assertTrue(find("Next match").isEmpty())
    }

    @Test
    fun preferencesChangeSurvivesRestart() {
        val activity = Ui.start()
        // The default size 12 is on disk right after start. + raises it to 13 and saves it at
        // once, and the missing label confirms the dialog closed.
        assertEquals(12.0, config(activity).getJSONObject("appearance").getDouble("font_size"), 0.0)
        click("Preferences")
        click("+")
        click("Close")
        assertTrue(find("Font Size (13sp)").isEmpty())
        assertEquals(13.0, config(activity).getJSONObject("appearance").getDouble("font_size"), 0.0)

        click("Show sidebar")
        click("Solarized Light")
        assertEquals("solarized-light", config(activity).getJSONObject("appearance").getString("theme"))
        activity.finish()
        // A fresh activity reads the same config.json, so the chosen theme and font size must come
        // back.
        val restarted = Ui.start()
        assertEquals("solarized-light", restarted.currentTheme.name)
        click("Preferences")
        assertTrue(find("Font Size (13sp)").isNotEmpty())
    }

    @Test
    fun sidebarTogglesAndManagesSavedCommands() {
        val activity = Ui.start()
        assertTrue(find("Close all tabs").isEmpty())
        click("Show sidebar")
        assertTrue(find("Close all tabs").isNotEmpty())

        click("Add command")
        type("Name", "Greeting")
        type("Command", "echo saved-run")
        click("Add")
        val saved = config(activity).getJSONArray("saved_commands")
        // New commands are appended, so the last entry is the one just added. Clicking its name
        // opens a second tab running it.
        assertEquals("echo saved-run", saved.getJSONObject(saved.length() - 1).getString("command"))

        click("Greeting")
        settle(1000)
        assertEquals(2, tabs(activity).size)
        assertTrue(screen(activity.activeTab).contains("saved-run"))

        // saved was read before the delete, so its length counts the new command, whose delete
        // button is the last one.
        val before = saved.length()
        click("Delete command", before - 1)
        assertEquals(before - 1, config(activity).getJSONArray("saved_commands").length())
        assertTrue(find("Greeting").isEmpty())

        click("Close all tabs")
        click("Close")
        assertTrue(tabs(activity).isEmpty())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingEitherPaneOfASplitKeepsTheOtherWorking() {
        val activity = Ui.start()
        val tab = activity.activeTab!!
        val primary = tab.primaryPane
        // Sends a Ctrl+Shift key and waits long enough for a new shell to start. N splits the tab,
        // and X closes the active pane.
        val ctrlShift = { code: Int -> activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)); settle(1500) }
        ctrlShift(KeyEvent.KEYCODE_N)
        val closed = tab.secondaryPane!!
        // The new secondary pane is active, so X ends its shell while the primary's keeps running.
        ctrlShift(KeyEvent.KEYCODE_X)
        assertEquals(primary, tab.activePane)
        assertEquals(null, tab.secondaryPane)
        assertTrue(!closed.ptySession!!.isAlive() && primary.ptySession!!.isAlive())

        ctrlShift(KeyEvent.KEYCODE_N)
        val secondary = tab.secondaryPane!!
        // A long press on the primary pane opens its context menu, whose Close Pane closes it.
        val view = primary.canvasView!!
        // Both events share one down time and the release comes a second later, which makes the
        // press long.
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        settle(1000)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        click("Close Pane")
        // With the primary closed, the remaining pane becomes active, the tab stays, and commands
        // still run in that pane.
        assertEquals(secondary, tab.activePane)
        assertEquals(null, tab.secondaryPane)
        assertEquals(listOf(tab), tabs(activity))
        secondary.ptySession!!.write("echo ok\r")
        settle(1000)
        assertTrue(shows(tab, "ok"))
        // Closing the last pane closes the tab, and with it the app.
        ctrlShift(KeyEvent.KEYCODE_X)
        assertTrue(tabs(activity).isEmpty() && activity.isFinishing)
    }
}
