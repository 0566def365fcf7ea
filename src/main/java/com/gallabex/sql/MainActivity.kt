/*
 * Runs a full-screen, keep-screen-on host activity that holds a navigation host fragment and a
 * bottom bar. onCreate inflates the view binding first, then looks up the NavController and
 * connects both the action bar and the bottom bar to it. Fragments that cast their activity to
 * this class call the hide and show methods to slide the bottom bar out and back in.
 */
package com.gallabex.sql

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.githang.statusbar.StatusBarCompat
import com.gallabex.sql.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    private lateinit var mainFragment: View
    private lateinit var binding: ActivityMainBinding

    /**
     * Set as soon as hide or show is called, not when the 300 ms animation finishes.
     */
    var isShowing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        supportActionBar?.hide();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)// 保持屏幕亮起
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide();

        //设置状态栏背景色
        StatusBarCompat.setStatusBarColor( this, resources.getColor(R.color.background))
        //找到导航Controller
        navController = findNavController(R.id.main_fragment)
        mainFragment = findViewById(R.id.main_fragment)


        // 将ActionBar与导航Controller绑定起来
        setupActionBarWithNavController(navController)
        // Must run after the NavController lookup, because the bottom bar is set up with that
        // controller.
        setupSmoothBottomMenu()
    }

    private fun setupSmoothBottomMenu() {
        // The popup is never shown; it only turns the menu resource into a Menu object for the
        // bottom bar.
        val popupMenu = PopupMenu(this, null)
        popupMenu.inflate(R.menu.bottom_nav_menu)
        val menu = popupMenu.menu
        binding.bottomBar.setupWithNavController(menu, navController)
    }

    //隐藏底部导航栏
    fun hideBottomNavigationView() {
        binding.bottomBar.clearAnimation()
        // Shifts the bar down by its own height, so a 56 px bar gets translationY 56f; if called
        // before layout, the height is 0 and the bar does not move.
        binding.bottomBar.animate().translationY(binding.bottomBar.height.toFloat())
            .setDuration(300)//三百毫秒
        isShowing = false
    }

    //显示底部导航栏
    fun showBottomNavigationView() {
        binding.bottomBar.clearAnimation();
        binding.bottomBar.animate().translationY(0f).setDuration(300)
        isShowing = true
    }
}
