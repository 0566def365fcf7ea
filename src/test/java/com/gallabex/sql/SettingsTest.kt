/*
 * Robolectric test for the settings screen and its pages. It opens settings from the home screen.
 * For each card it checks that the matching bundled HTML page loads in the web view and that close
 * returns to settings. It then closes settings and waits out the bottom bar's slide back into
 * place.
 */
package com.gallabex.sql

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.gallabex.sql.page2.DashboardFragment
import com.gallabex.sql.page2.SettingFragment
import com.gallabex.sql.page2.YinsiFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun eachCardShowsItsPageAndCloseGoesBackOneScreen() {
        val activity = launch()
        activity.click(R.id.button_setting)
        assertTrue(activity.screen is SettingFragment)
        // isShowing is false while settings is open and should be true again once the home screen
        // is back.
        assertFalse(activity.isShowing)

        // Each card maps to an asset page of the same name under json/.
        mapOf(R.id.yinsi_card to "yinsi", R.id.xieyi_card to "xieyi", R.id.fankui_card to "fankui").forEach { (card, page) ->
            activity.click(card)
            assertTrue(activity.screen is YinsiFragment)
            val web = activity.findViewById<WebView>(R.id.third_webview)
            assertEquals("file:///android_asset/json/$page.html", shadowOf(web).lastLoadedUrl)
            // This checks that the asset exists and has content, apart from the URL the web view
            // loaded.
            assertTrue(activity.assets.open("json/$page.html").reader().readText().contains("<h2>"))
            activity.click(R.id.third_close_button)
            assertTrue(activity.screen is SettingFragment)
        }

        // The second close button leaves settings for the home screen, not only the last page.
        activity.click(R.id.third_close_button2)
        assertTrue(activity.screen is DashboardFragment)
        // The bottom bar is back once its 300 ms slide has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(activity.isShowing)
        assertEquals(0f, activity.findViewById<View>(R.id.bottomBar).translationY)
    }
}
