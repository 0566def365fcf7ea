/*
 * Declares a Fragment with no view or behaviour of its own.
 */
package com.gallabex.sql.page1

import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {
}
