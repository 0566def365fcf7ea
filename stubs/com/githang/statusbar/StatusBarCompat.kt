package com.githang.statusbar

import android.app.Activity
import android.view.WindowManager

/**
 * Stand-in for status-bar-compat (com.githang:status-bar-compat), which no registry serves here:
 * sets the window's status bar colour.
 */
object StatusBarCompat {
    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }
}
