package com.gallabex.sql

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import java.time.Duration
import androidx.fragment.app.Fragment
import com.gallabex.sql.page2.DashboardFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The destination the nav host shows. */
val MainActivity.screen: Fragment
    get() = supportFragmentManager.findFragmentById(R.id.main_fragment)!!.childFragmentManager.primaryNavigationFragment!!

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Taps the local-file card with permission granted and answers the picker with this URI. */
fun pick(uri: Uri): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    val activity = launch()
    activity.click(R.id.cardLocal)
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    assertArrayEquals(arrayOf("application/djvu", "image/vnd.djvu"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    // The picked document is read off the main thread; then the reader opens or a toast says no.
    waitFor { activity.screen !is DashboardFragment || ShadowToast.getTextOfLatestToast() != null }
    return activity
}

/** Runs the main looper until the condition holds: the reader works on a background thread. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(10)
    }
}
