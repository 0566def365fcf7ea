package com.gallabex.sql

import android.os.Looper
import android.view.View
import java.time.Duration
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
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
