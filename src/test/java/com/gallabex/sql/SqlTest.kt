/*
 * Robolectric tests for the SQL tab, NotificationsFragment, which builds its views in code and
 * tags the ones tests reach. The tests edit the tagged fields and compare the preview text
 * exactly, whitespace included. They switch template tabs and check the active colour, pick
 * spinner actions, and copy the preview to the clipboard. openGenerator reaches the tab by tapping
 * the bar's second item.
 */
package com.gallabex.sql

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.gallabex.sql.page3.NotificationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SqlTest {

    /** Opens the SQL tab from the bottom bar; the screen builds its views in code, with tags. */
    private fun openGenerator(): View {
        val activity = launch()
        // Child 1 of the bar is the SQL item.
        activity.findViewById<LinearLayout>(R.id.bottomBar).getChildAt(1).performClick()
        idle()
        return (activity.screen as NotificationsFragment).requireView()
    }

    private fun View.preview() = findViewWithTag<TextView>("sql_preview").text.toString()

    private fun View.field(id: String) = findViewWithTag<EditText>(id)

    /** The header, then the tab row inside its horizontal scroll view. */
    private fun View.tabRow() = ((this as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as LinearLayout

    @Test
    fun previewFollowsEditsAndIsCopied() {
        val screen = openGenerator()
        // The preview is compared character for character with the default CREATE TABLE template.
        assertEquals("CREATE TABLE employees (\n    id INT PRIMARY KEY,\nname VARCHAR(50) NOT NULL\n);", screen.preview())

        // No idle is needed: the preview follows the text change at once.
        screen.field("table_name").setText("staff")
        assertEquals("CREATE TABLE staff (\n    id INT PRIMARY KEY,\nname VARCHAR(50) NOT NULL\n);", screen.preview())

        // The copy button is found by its label among the preview's siblings.
        val content = screen.findViewWithTag<View>("sql_preview").parent as ViewGroup
        (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<Button>().single { it.text == "复制SQL到剪贴板" }.performClick()
        val clipboard = screen.context.getSystemService(ClipboardManager::class.java)
        assertEquals(screen.preview(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabsSwitchTemplatesAndLaterFieldsFillEarlierValues() {
        val screen = openGenerator()
        val tabRow = screen.tabRow()
        val cards = (0 until tabRow.childCount).map { tabRow.getChildAt(it) as CardView }
        // There are eleven template cards. Each holds a row with the statement name first and its
        // category second.
        assertEquals(11, cards.size)
        fun label(card: CardView, index: Int) = ((card.getChildAt(0) as LinearLayout).getChildAt(index) as TextView).text.toString()
        assertEquals(listOf("CREATE TABLE", "DDL"), listOf(label(cards[0], 0), label(cards[0], 1)))
        assertEquals(listOf("REVOKE", "DCL"), listOf(label(cards[10], 0), label(cards[10], 1)))

        cards[1].performClick()
        idle()
        val active = ContextCompat.getColor(screen.context, R.color.tab_active)
        // Only the tapped card takes the tab_active colour; the rest keep another.
        assertEquals(listOf(1), cards.indices.filter { cards[it].cardBackgroundColor.defaultColor == active })
        assertEquals("ALTER TABLE employees\nADD COLUMN department VARCHAR(255);", screen.preview())

        // Action index 1 gives DROP COLUMN. The spinner's selection reaches the preview only after
        // idle.
        screen.findViewWithTag<Spinner>("action").setSelection(1)
        idle()
        assertEquals("ALTER TABLE employees\nDROP COLUMN department;", screen.preview())
        screen.field("column_name").setText("")
        // An emptied field leaves a blank in the statement and no leftover placeholder.
        assertEquals("ALTER TABLE employees\nDROP COLUMN ;", screen.preview())
        assertFalse(screen.preview().contains("{"))
    }

    @Test
    fun templatesGiveCompleteStatements() {
        val screen = openGenerator()
        // Tapping a card by its index in the tab row switches the template.
        fun open(tab: Int) = screen.tabRow().getChildAt(tab).performClick().also { idle() }

        open(1)
        // Action index 3 gives ADD CONSTRAINT with a UNIQUE clause.
        screen.findViewWithTag<Spinner>("action").setSelection(3)
        idle()
        assertEquals("ALTER TABLE employees\nADD CONSTRAINT uq_department UNIQUE (department);", screen.preview())
        open(4)
        // Clearing the second column and value drops the second assignment from SET.
        screen.field("column2").setText("")
        screen.field("value2").setText("")
        assertEquals("UPDATE employees\nSET salary = 50000\nWHERE id = 101;", screen.preview())
        // Tab 6 builds a SELECT with every optional clause filled from its defaults.
        open(6)
        assertEquals("SELECT *\nFROM employees\nWHERE department = 'Sales'\nGROUP BY department\n" +
            "ORDER BY salary DESC\nLIMIT 10;", screen.preview())
        open(7)
        assertEquals("SELECT orders.id, customers.name\nFROM orders\nINNER JOIN customers\n" +
            "ON orders.customer_id = customers.customer_id\nWHERE orders.total > 100;", screen.preview())
    }
}
