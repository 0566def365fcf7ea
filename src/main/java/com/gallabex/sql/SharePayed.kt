/*
 * Reads and writes string values by key in one lazily created SharedPreferences file named
 * "default".
 */
package com.gallabex.sql

import android.content.Context
import android.content.SharedPreferences

object SharePayed {

    private var sps : SharedPreferences? = null

    /**
     * Caches the preferences from the first context passed in; later contexts are not used.
     */
    private fun getSps(context: Context) : SharedPreferences {
        if (sps == null) {
            sps = context.getSharedPreferences("default" , Context.MODE_PRIVATE)
        }
        return sps!!
    }

    fun putString(key : String , value: String? , context: Context) {
        // Null, empty or whitespace-only values return early, so they never overwrite an existing
        // entry.
        if (value == null || value.isBlank()) return
        getSps(context).edit().apply {
            putString(key, value)
            commit()
        }
    }

    fun getString(key : String , context: Context) : String? {
        if (key.isBlank()) return null
        return getSps(context).getString(key , null)
    }
}
