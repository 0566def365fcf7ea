/*
 * Shows a settings screen with three cards, each opening the same document destination with a
 * different "canshu" argument, plus a close button that goes back. Each time the screen starts, it
 * hides the host activity's bottom bar.
 */
package com.gallabex.sql.page2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.gallabex.sql.MainActivity
import com.gallabex.sql.R

class SettingFragment : Fragment() {

    private lateinit var yinsiCardView: CardView
    private lateinit var xieyiCardView: CardView
    private lateinit var fankuiCardView: CardView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_setting, container, false)

        yinsiCardView = view.findViewById(R.id.yinsi_card)
        xieyiCardView = view.findViewById(R.id.xieyi_card)
        fankuiCardView = view.findViewById(R.id.fankui_card)

        // The "canshu" value picks which bundled HTML page the destination loads, so it must match
        // an asset file name such as yinsi.html.
        yinsiCardView.setOnClickListener {
            val args = Bundle()
            args.putString("canshu" , "yinsi")
            Log.d("mmm" , "yinsi")
            findNavController().navigate(R.id.yinsiFragment , args)
        }


        xieyiCardView.setOnClickListener {
            val args = Bundle()
            args.putString("canshu" , "xieyi")
            findNavController().navigate(R.id.yinsiFragment , args)
        }


        fankuiCardView.setOnClickListener {
            val args = Bundle()
            args.putString("canshu" , "fankui")
            findNavController().navigate(R.id.yinsiFragment , args)
        }

        // 查找关闭按钮并设置点击监听器
        val closeButton: Button = view.findViewById(R.id.third_close_button2)
        // Goes back through the activity's back handling rather than calling the NavController
        // directly.
        closeButton.setOnClickListener {
            // 执行返回操作
            requireActivity().onBackPressed()
        }


        return view
    }

    /**
     * Requires the host to be MainActivity, or the cast throws. Because this runs on every start,
     * the bar is hidden again when the user returns to this screen.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        (activity as MainActivity).hideBottomNavigationView()

    }


}
