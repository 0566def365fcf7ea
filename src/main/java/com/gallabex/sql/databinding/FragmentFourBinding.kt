/*
 * Binds the reader screen's layout. inflate builds the view tree from fragment_four, adds it to
 * the parent only when asked to, and wraps the root so that each control is looked up once by id
 * when the binding is built.
 */
package com.gallabex.sql.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import com.gallabex.sql.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/**
 * View binding for fragment_four, written by hand in the form Gradle's view binding generates
 * (no Gradle here).
 */
class FragmentFourBinding private constructor(val root: FrameLayout) {
    /**
     * Each lookup runs in the constructor; an id missing from the layout fails here at
     * construction rather than on first use.
     */
    val pageImageView: PhotoView = root.findViewById(R.id.pageImageView)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val btnPrev: Button = root.findViewById(R.id.btnPrev)
    val btnNext: Button = root.findViewById(R.id.btnNext)
    val btnBack: Button = root.findViewById(R.id.btnBack)
    val fabGoToPage: ExtendedFloatingActionButton = root.findViewById(R.id.fabGoToPage)
    val pageCounter: TextView = root.findViewById(R.id.pageCounter)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFourBinding {
            // The parent is passed so the root gets its layout params, but attaching is done by
            // hand on the next line.
            val root = inflater.inflate(R.layout.fragment_four, parent, false)
            if (attachToParent) parent?.addView(root)
            // The cast throws if the layout's root is not a FrameLayout.
            return FragmentFourBinding(root as FrameLayout)
        }
    }
}
