package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Stand-in for PhotoView (com.github.chrisbanes:PhotoView), which no registry serves here: a plain
 * image view, without the library's pinch zoom.
 */
class PhotoView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
