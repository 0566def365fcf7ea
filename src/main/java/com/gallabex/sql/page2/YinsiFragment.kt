/*
 * Shows a bundled HTML page in a WebView, chosen by the "canshu" argument. A close button goes
 * back, and the host's bottom bar is hidden while the screen is started.
 */
package com.gallabex.sql.page2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.Fragment
import com.gallabex.sql.MainActivity
import com.gallabex.sql.R

class YinsiFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_yinsi, container, false)
        if (arguments != null) {
            val text = arguments?.getString("canshu");
            val webView: WebView = view.findViewById(R.id.third_webview)

            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true

            webView.settings.javaScriptEnabled = true

            webView.loadUrl("file:///android_asset/json/$text.html")
        }

        // 查找关闭按钮并设置点击监听器
        val closeButton: Button = view.findViewById(R.id.third_close_button)
        // The safe call means a click after the fragment has detached does nothing.
        closeButton.setOnClickListener {
            // 执行返回操作
            activity?.onBackPressed()
        }


        return view
    }

    /**
     * As on the settings screen, the host must be MainActivity or the cast throws when the bar is
     * hidden.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        (activity as MainActivity).hideBottomNavigationView()

    }
}
