/*
 * Robolectric tests for the reader screen, FourFragment. They check the page counter, the rendered
 * page bitmaps, the go-to-page dialog, a file that fails to decode, and the page saved to history
 * on leaving. Pages render on a background thread, so the helpers poll the main looper until the
 * bitmap shows up or changes size. The sample has three pages that can be told apart by size:
 * 300x400, 400x300 and width 360.
 */
package com.gallabex.sql

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gallabex.muban.page3.FourFragment
import com.gallabex.sql.page2.DashboardFragment
import com.gallabex.sql.page2.HistoryManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun clearHistory() = HistoryManager.clearHistory(context)

    /**
     * The counter reads "current/total" with pages counted from one.
     */
    private fun MainActivity.counter() = findViewById<TextView>(R.id.pageCounter).text.toString()

    /**
     * Returns null until a rendered bitmap has been set on the image view.
     */
    private fun MainActivity.page() =
        (findViewById<ImageView>(R.id.pageImageView).drawable as? BitmapDrawable)?.bitmap

    /** Opens the sample from the reader home and waits for its first page. */
    private fun openSample(): MainActivity {
        val activity = launch()
        activity.click(R.id.cardSample)
        assertTrue(activity.screen is FourFragment)
        waitFor { activity.page() != null }
        return activity
    }

    /**
     * The counter changes right after the tap, but the bitmap comes later. Waiting for the
     * expected width shows that the matching page was drawn.
     */
    private fun MainActivity.turn(button: Int, counter: String, width: Int) {
        click(button)
        assertEquals(counter, counter())
        waitFor { page()!!.width == width }
    }

    @Test
    fun opensTheSampleAndPagesThroughIt() {
        val activity = openSample()
        assertEquals("1/3", activity.counter())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        val first = activity.page()!!
        assertEquals(300 to 400, first.width to first.height)
        // The sample's first page has a red block from (40, 60) to (200, 260) on white.
        assertEquals(Color.WHITE, first.getPixel(20, 20))
        assertTrue(Color.red(first.getPixel(120, 250)) > 180 && Color.green(first.getPixel(120, 250)) < 100)

        // Prev on the first page keeps 1/3 and the same page.
        activity.turn(R.id.btnPrev, "1/3", 300)
        activity.turn(R.id.btnNext, "2/3", 400)
        assertEquals(300, activity.page()!!.height)
        activity.turn(R.id.btnNext, "3/3", 360)
        // Next on the last page stays on 3/3.
        activity.turn(R.id.btnNext, "3/3", 360)
        activity.turn(R.id.btnPrev, "2/3", 400)
    }

    @Test
    fun goToPageDialogTakesOnlyPagesOfTheDocument() {
        val activity = openSample()
        fun goTo(text: String) {
            activity.click(R.id.fabGoToPage)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val input = dialog.findViewById<EditText>(R.id.pageInput)!!
            // The dialog opens filled with the current page number.
            assertEquals(activity.counter().substringBefore('/'), input.text.toString())
            input.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        goTo("3")
        assertEquals("3/3", activity.counter())
        waitFor { activity.page()!!.width == 360 }
        // Page 4 is past the end, so the counter stays at 3/3.
        goTo("4")
        assertEquals("3/3", activity.counter())
    }

    @Test
    fun aFileThatIsNotDjvuShowsAnErrorAndClosesCleanly() {
        // The name passes the .djvu check, so the failure comes from decoding the content instead.
        val file = File(context.cacheDir, "x.djvu").apply { writeText("not a djvu document") }
        val activity = pick(Uri.fromFile(file))
        assertTrue(activity.screen is FourFragment)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("无法打开文件") == true }
        // The spinner is hidden after the failure as well as after a success.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        activity.click(R.id.btnBack)
        assertTrue(activity.screen is DashboardFragment)
    }

    @Test
    fun historyKeepsThePageReached() {
        val activity = openSample()
        activity.turn(R.id.btnNext, "2/3", 400)
        activity.turn(R.id.btnNext, "3/3", 360)
        activity.click(R.id.btnBack)
        assertTrue(activity.screen is DashboardFragment)
        // Page three is stored as 2, counted from zero, and shown in the row as 第3页.
        assertEquals(2, HistoryManager.getHistory(context).single().lastPage)
        assertEquals("上次阅读: 第3页", activity.findViewById<TextView>(R.id.tvLastPage).text.toString())
    }
}
