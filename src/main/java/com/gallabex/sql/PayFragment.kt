/*
 * Declares an empty Fragment and a file-level nullable ImageView holder.
 */
package com.gallabex.sql

import android.widget.ImageView
import androidx.fragment.app.Fragment

private var payButton: ImageView? = null

class PayFragment : Fragment() {


}
