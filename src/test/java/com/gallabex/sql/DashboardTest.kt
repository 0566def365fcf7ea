/*
 * Robolectric tests for the reader home and HistoryManager. They cover the history list and its
 * empty state, opening a saved page from a row, and the permission flow on the local-file card.
 * They also cover picking a document through a content provider, and the history's cap and order.
 * History is persisted, so each test first clears it. Helpers read the visible rows and view
 * visibility from MainActivity.
 */
package com.gallabex.sql

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.muban.page3.FourFragment
import com.gallabex.sql.page2.DashboardFragment
import com.gallabex.sql.page2.HistoryManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The bundled sample's path; opening cardSample records it under this string.
     */
    private val sample = "asset://json/test.djvu"

    @Before
    fun clearHistory() = HistoryManager.clearHistory(context)

    /**
     * Returns fileName, path, last page and last access for each row. Only rows the RecyclerView
     * has laid out as children are counted.
     */
    private fun MainActivity.rows(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.rvHistory)
        return (0 until list.childCount).map { i ->
            listOf(R.id.tvFileName, R.id.tvFilePath, R.id.tvLastPage, R.id.tvLastAccess)
                .map { list.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * Counts only VISIBLE; both INVISIBLE and GONE read as hidden.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The tall screen gives the list room to lay out both rows, so rows() can see them.
     */
    @Test
    @Config(qualifiers = "h800dp")
    fun historyShowsNewestFirstOrTheEmptyState() {
        var activity = launch()
        assertTrue(activity.visible(R.id.tvEmptyState))
        assertTrue(!activity.visible(R.id.tvHistoryTitle) && !activity.visible(R.id.rvHistory))

        // The page is stored from zero, so 4 is shown as 第5页.
        HistoryManager.addToHistory(context, "/sdcard/books/old.djvu", 4)
        activity = launch()
        // Opening the sample and coming back adds it to the front of the history.
        activity.click(R.id.cardSample)
        activity.click(R.id.btnBack)
        assertTrue(activity.visible(R.id.tvHistoryTitle) && !activity.visible(R.id.tvEmptyState))
        // Rows are bound after the list updates, so the main looper runs until both appear.
        waitFor { activity.rows().size == 2 }
        val rows = activity.rows()
        assertEquals(listOf("test.djvu", sample, "上次阅读: 第1页"), rows[0].take(3))
        assertEquals(listOf("old.djvu", "/sdcard/books/old.djvu", "上次阅读: 第5页"), rows[1].take(3))
        // The last access shows as year-month-day hour:minute.
        assertTrue(rows[0][3].matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
    }

    @Test
    fun aHistoryRowOpensItsSavedPage() {
        // Saved page 2 of the 3-page sample is the third page, so the counter should read 3/3.
        HistoryManager.addToHistory(context, sample, 2)
        val activity = launch()
        activity.findViewById<RecyclerView>(R.id.rvHistory).getChildAt(0).performClick()
        idle()
        assertTrue(activity.screen is FourFragment)
        assertEquals("3/3", activity.findViewById<TextView>(R.id.pageCounter).text.toString())
    }

    @Test
    fun deniedTwiceTheLocalCardOffersTheAppSettings() {
        val activity = launch()
        // Taps the card, checks that only READ_EXTERNAL_STORAGE is requested, and feeds a denial
        // back to the activity.
        fun tapAndDeny() {
            activity.click(R.id.cardLocal)
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            idle()
        }
        tapAndDeny()
        // The first denial gives both a snackbar explanation and a toast.
        assertEquals("需要文件访问权限以便您可以选择本地的DjVu文件",
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals("文件访问权限被拒绝，将无法使用本地文件功能", ShadowToast.getTextOfLatestToast())
        // A second denial shows a dialog instead. Its positive button opens this app's details
        // page in system settings.
        tapAndDeny()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要文件访问权限", shadowOf(dialog).title)
        // Earlier started activities are cleared, so the next one read is the settings intent.
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.gallabex.sql"), settings.data)
    }

    /** A document provider that serves the sample under the display name book.djvu. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("book.djvu")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Records whether the read ran on the main thread; the pick test expects false.
            openedOnMainThread = Looper.myLooper() == Looper.getMainLooper()
            val file = File.createTempFile("doc", null)
            // The asset is copied to a temp file because a ParcelFileDescriptor is opened on a
            // file here.
            context!!.assets.open("json/test.djvu").use { input -> file.outputStream().use { input.copyTo(it) } }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "image/vnd.djvu"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * It stays null until openFile runs. It sits in the companion because Robolectric creates
         * the provider instance.
         */
        companion object { var openedOnMainThread: Boolean? = null }
    }

    @Test
    fun aPickedDocumentIsCopiedIntoTheCacheAndOpened() {
        // This registers the provider under the authority "documents", so the content URI below
        // resolves to it.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val activity = pick(Uri.parse("content://documents/document/7"))
        assertTrue(activity.screen is FourFragment)
        waitFor { activity.findViewById<TextView>(R.id.pageCounter).text.toString() == "1/3" }
        // The copy is named after the DISPLAY_NAME the provider reports, not after the URI.
        val copy = File(context.cacheDir, "book.djvu")
        assertEquals(copy.path, HistoryManager.getHistory(context).first().filePath)
        assertEquals(context.assets.open("json/test.djvu").readBytes().size.toLong(), copy.length())
        // False means the document was read off the main thread, not merely that openFile ran.
        assertEquals(false, Documents.openedOnMainThread)
    }

    @Test
    fun aPickedFileThatIsNotDjvuOpensNothing() {
        // The .pdf name is rejected before any read, so the file need not exist.
        val activity = pick(Uri.fromFile(File(context.cacheDir, "notes.pdf")))
        assertEquals("请选择有效的DjVu文件(.djvu或.djv)", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.screen is DashboardFragment)
        assertTrue(HistoryManager.getHistory(context).isEmpty())
    }

    @Test
    fun historyManagerKeepsFiveUniquePathsNewestFirst() {
        (1..6).forEach { HistoryManager.addToHistory(context, "/b/$it.djvu", 0) }
        // Six adds keep five entries; the oldest, /b/1, is dropped.
        assertEquals((6 downTo 2).map { "/b/$it.djvu" }, HistoryManager.getHistory(context).map { it.filePath })

        // Re-adding a listed path moves it to the front without a duplicate.
        HistoryManager.addToHistory(context, "/b/4.djvu", 1)
        assertEquals(listOf("/b/4.djvu", "/b/6.djvu", "/b/5.djvu", "/b/3.djvu", "/b/2.djvu"),
            HistoryManager.getHistory(context).map { it.filePath })

        // /b/1 is no longer listed, so updating it changes nothing. Updating /b/3 moves it to the
        // front with page 7.
        HistoryManager.updateHistoryPage(context, "/b/1.djvu", 9)
        HistoryManager.updateHistoryPage(context, "/b/3.djvu", 7)
        val history = HistoryManager.getHistory(context)
        assertEquals(listOf("/b/3.djvu", "/b/4.djvu", "/b/6.djvu", "/b/5.djvu", "/b/2.djvu"), history.map { it.filePath })
        assertEquals(7, history[0].lastPage)
    }
}
