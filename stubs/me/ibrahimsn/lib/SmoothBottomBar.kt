package me.ibrahimsn.lib

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.Menu
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI

/**
 * Stand-in for SmoothBottomBar (com.github.ibrahimsn98:SmoothBottomBar), which no registry serves
 * here: one labelled item per menu item; a tap navigates to the destination with the item's id,
 * and the item of the current destination shows as selected.
 */
class SmoothBottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setupWithNavController(menu: Menu, navController: NavController) {
        removeAllViews()
        setBackgroundColor(Color.WHITE)
        val items = (0 until menu.size()).map { menu.getItem(it) }
        items.forEach { item ->
            addView(TextView(context).apply {
                text = item.title
                textSize = 16f
                gravity = Gravity.CENTER
                setOnClickListener { NavigationUI.onNavDestinationSelected(item, navController) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        navController.addOnDestinationChangedListener { _, destination, _ ->
            items.forEachIndexed { i, item ->
                val label = getChildAt(i) as TextView
                label.isSelected = item.itemId == destination.id
                label.setBackgroundColor(if (label.isSelected) Color.rgb(21, 101, 192) else Color.WHITE)
                label.setTextColor(if (label.isSelected) Color.WHITE else Color.DKGRAY)
            }
        }
    }
}
