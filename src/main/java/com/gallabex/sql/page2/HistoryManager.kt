/*
 * Keeps a most-recent-first list of up to five opened files, each with its last page, stored as
 * one Gson JSON string in the "djvu_history" preferences. Every public method first caches the
 * preferences lazily. Writers read the whole list through getHistory, edit it in memory and write
 * it back asynchronously with apply().
 */
package com.gallabex.sql.page2

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object HistoryManager {
    private const val HISTORY_KEY = "history_list"
    private const val MAX_HISTORY = 5
    private val gson = Gson()
    /**
     * Stays null until some call passes a non-null context; while it is null, reads return an
     * empty list and writes do nothing.
     */
    private var prefs: SharedPreferences? = null

    data class HistoryItem(
        val filePath: String,
        val fileName: String,
        val lastPage: Int,
        val lastAccess: Long
    )

    // 初始化时获取SharedPreferences实例
    private fun ensureInitialized(context: Context?) {
        if (prefs == null && context != null) {
            prefs = context.getSharedPreferences("djvu_history", Context.MODE_PRIVATE)
        }
    }

    // 获取历史记录（按最近访问时间排序）
    fun getHistory(context: Context?): List<HistoryItem> {
        ensureInitialized(context) // 确保prefs已初始化

        return prefs?.let {
            // A missing key makes getHistory itself return an empty list, not just this let block.
            val json = it.getString(HISTORY_KEY, null) ?: return emptyList()
            val type = object : TypeToken<List<HistoryItem>>() {}.type
            gson.fromJson<List<HistoryItem>>(json, type) ?: emptyList()
        } ?: emptyList()
    }

    // 添加或更新历史记录
    fun addToHistory(context: Context?, filePath: String, page: Int) {
        ensureInitialized(context) // 确保prefs已初始化

        val item = HistoryItem(
            filePath = filePath,
            fileName = File(filePath).name,
            lastPage = page,
            lastAccess = System.currentTimeMillis()
        )

        val currentList = getHistory(context).toMutableList()
        // 移除同路径的旧记录
        currentList.removeAll { it.filePath == filePath }
        // 添加到开头
        currentList.add(0, item)
        // 只保留最近5个记录
        if (currentList.size > MAX_HISTORY) {
            // Dropping one entry is enough because the stored list holds at most five. Five
            // entries plus a new path gives six, and the oldest is removed. Re-adding an existing
            // path stays at five.
            currentList.removeAt(currentList.size - 1)
        }

        prefs?.edit()?.putString(HISTORY_KEY, gson.toJson(currentList))?.apply()
    }

    // 更新最后阅读页码
    fun updateHistoryPage(context: Context?, filePath: String, page: Int) {
        ensureInitialized(context) // 确保prefs已初始化

        val currentList = getHistory(context).toMutableList()
        val item = currentList.find { it.filePath == filePath }
        // Unknown paths are ignored. A known path moves to the front with a fresh timestamp, and
        // the list size stays the same.
        if (item != null) {
            currentList.remove(item)
            val updatedItem = item.copy(lastPage = page, lastAccess = System.currentTimeMillis())
            currentList.add(0, updatedItem)
            prefs?.edit()?.putString(HISTORY_KEY, gson.toJson(currentList))?.apply()
        }
    }

    // 清除所有历史记录
    fun clearHistory(context: Context?) {
        ensureInitialized(context) // 确保prefs已初始化
        prefs?.edit()?.remove(HISTORY_KEY)?.apply()
    }
}
