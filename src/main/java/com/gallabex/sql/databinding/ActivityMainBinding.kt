package com.gallabex.sql.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.gallabex.sql.R
import me.ibrahimsn.lib.SmoothBottomBar

/**
 * View binding for activity_main, written by hand in the form Gradle's view binding generates
 * (no Gradle here).
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val bottomBar: SmoothBottomBar = root.findViewById(R.id.bottomBar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
