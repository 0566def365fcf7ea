/*
 * Robolectric tests for the app's start and its string store. The first test launches MainActivity
 * and checks that it opens on the reader home. It then taps the two bottom-bar labels and follows
 * the shown destination and the selected state. The second test writes and reads SharePayed
 * values, including blank values and blank keys.
 */
package com.gallabex.sql

import android.widget.TextView
import com.gallabex.sql.page2.DashboardFragment
import com.gallabex.sql.page3.NotificationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsOnReaderHomeAndTheBottomBarSwitchesTabs() {
        val activity = launch()
        assertTrue(activity.screen is DashboardFragment)
        val bar = activity.findViewById<me.ibrahimsn.lib.SmoothBottomBar>(R.id.bottomBar)
        // The bar holds one TextView per menu item, in menu order.
        val items = (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
        assertEquals(listOf("阅读", "SQL"), items.map { it.text.toString() })
        assertTrue(items[0].isSelected)

        items[1].performClick()
        // Navigation settles only after the main looper runs, so asserting before idle would still
        // see the old screen.
        idle()
        assertTrue(activity.screen is NotificationsFragment)
        assertTrue(items[1].isSelected && !items[0].isSelected)

        items[0].performClick()
        idle()
        assertTrue(activity.screen is DashboardFragment)
    }

    @Test
    fun sharePayedKeepsStrings() {
        val context = RuntimeEnvironment.getApplication()
        SharePayed.putString("name", "first", context)
        assertEquals("first", SharePayed.getString("name", context))
        // A blank value is expected to leave the stored string unchanged.
        SharePayed.putString("name", " ", context)
        assertEquals("first", SharePayed.getString("name", context))
        // A blank key reads back as null rather than matching any stored entry.
        assertNull(SharePayed.getString(" ", context))
    }
}
