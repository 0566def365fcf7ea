/*
 * Shows the dashboard, where the user opens a DjVu file from a bundled sample, a device file
 * picker or a reading-history list, then passes the chosen path and page to the reader destination
 * as navigation arguments. A local pick on API 23 and above first goes through a
 * storage-permission check. The document picker follows, and then an IO coroutine turns the
 * returned URI into a path, copying content URIs into the cache, before control returns to the
 * main thread. Every route ends in openFile, which rejects paths without a .djvu or .djv
 * extension, records the entry with HistoryManager and then navigates. The denial counter is
 * shared by openLocalFile and the permission callback, and it decides when to stop asking again
 * and offer the app settings screen instead.
 */
package com.gallabex.sql.page2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.gallabex.sql.MainActivity
import com.gallabex.sql.R
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardFragment : Fragment() {
    private lateinit var settingButton: Button
    private lateinit var cardSample: MaterialCardView
    private lateinit var cardLocal: MaterialCardView
    private lateinit var rvHistory: RecyclerView
    private lateinit var tvHistoryTitle: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var snackbar: Snackbar
    /**
     * Created with the fragment, so the same adapter survives view recreation; clicking a row
     * reopens that file at its stored page.
     */
    private val historyAdapter = HistoryAdapter { item ->
        openFile(item.filePath, item.lastPage)
    }

    private val REQUEST_CODE_SELECT_FILE = 101
    private val REQUEST_CODE_PERMISSION = 102
    /**
     * Counts denials for this fragment instance only, so a new instance starts again at zero;
     * openLocalFile and onRequestPermissionsResult both switch to the settings dialog once it
     * reaches 2.
     */
    private var permissionDeniedCount = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingButton = view.findViewById(R.id.button_setting)
        cardSample = view.findViewById(R.id.cardSample)
        cardLocal = view.findViewById(R.id.cardLocal)
        rvHistory = view.findViewById(R.id.rvHistory)
        tvHistoryTitle = view.findViewById(R.id.tvHistoryTitle)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)

        rvHistory.adapter = historyAdapter
        rvHistory.itemAnimator = DefaultItemAnimator()
        rvHistory.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        // History is read only here, so the list is rebuilt each time the view is created, for
        // example when navigating back from the reader.
        loadHistory()

        settingButton.setOnClickListener {
            findNavController().navigate(R.id.settingFragment)
        }

        cardSample.setOnClickListener {
            openSampleFile()
        }

        cardLocal.setOnClickListener {
            openLocalFile()
        }
    }

    /**
     * Shown on every start, as the settings screens hide the bottom bar on theirs.
     */
    override fun onStart() {
        super.onStart()
        (activity as MainActivity).showBottomNavigationView()
    }

    private fun loadHistory() {
        val history = HistoryManager.getHistory(requireContext())
        // With no entries, only the empty-state text is visible; otherwise the title and list
        // replace it and the adapter diffs the new list.
        if (history.isEmpty()) {
            tvEmptyState.visibility = View.VISIBLE
            tvHistoryTitle.visibility = View.GONE
            rvHistory.visibility = View.GONE
        } else {
            tvEmptyState.visibility = View.GONE
            tvHistoryTitle.visibility = View.VISIBLE
            rvHistory.visibility = View.VISIBLE
            historyAdapter.submitList(history)
        }
    }

    private fun openLocalFile() {
        // Below API 23, runtime permissions do not exist, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                showPermissionExplanationSnackbar()
                // After two denials, asking again is replaced by the dialog pointing to the system
                // settings; in both branches the explanatory snackbar is shown first.
                if (permissionDeniedCount >= 2) {
                    showGoToSettingsDialog()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_PERMISSION)
                }
            } else {
                launchFilePicker()
            }
        } else {
            launchFilePicker()
        }
    }

    private fun showPermissionExplanationSnackbar() {
        snackbar = Snackbar.make(
            requireView(),
            "需要文件访问权限以便您可以选择本地的DjVu文件",
            Snackbar.LENGTH_LONG
        )
            .setAction("知道了") { snackbar.dismiss() }
            .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)

        // Overrides LENGTH_LONG with an explicit 10000 ms duration.
        snackbar.duration = 10000
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.snackbar_background))
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.snackbar_text))
        val actionButton = snackbarView.findViewById<Button>(com.google.android.material.R.id.snackbar_action)
        actionButton?.setTextColor(ContextCompat.getColor(requireContext(), R.color.snackbar_action))
        val params = snackbarView.layoutParams as? FrameLayout.LayoutParams
        // Moves the bar to the top only when its layout params are FrameLayout params.
        params?.gravity = Gravity.TOP
        snackbarView.layoutParams = params
        snackbarView.z = Float.MAX_VALUE
        snackbar.show()
    }

    private fun showGoToSettingsDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("需要文件访问权限")
            .setMessage("您已多次拒绝文件访问权限。如需使用本地文件功能，请在设置中手动授予权限。")
            .setPositiveButton("去设置") { _, _ -> openAppSettings() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI selects this app's own details page in the system settings.
            data = Uri.fromParts("package", requireContext().packageName, null)
        }
        startActivity(intent)
    }

    private fun launchFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type is narrowed by EXTRA_MIME_TYPES to the two DjVu MIME types;
            // isValidDjvuFile still checks the extension afterwards.
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/djvu", "image/vnd.djvu"))
        }
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // An empty result array is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchFilePicker()
            } else {
                // The first denial only shows a toast; the second one opens the settings dialog.
                permissionDeniedCount++
                if (permissionDeniedCount >= 2) {
                    showGoToSettingsDialog()
                } else {
                    Toast.makeText(requireContext(), "文件访问权限被拒绝，将无法使用本地文件功能", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SELECT_FILE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // A content URI is copied into the cache, which can take a while, so it runs off
                // the main thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    // uriToPath returns null only for a file URI without a path, and in that case
                    // nothing is opened.
                    val filePath = uriToPath(uri) ?: return@launch
                    // openFile touches the navigation controller and shows toasts, so it runs back
                    // on the main thread.
                    withContext(Dispatchers.Main) { openFile(filePath) }
                }
            }
        }
    }

    private fun uriToPath(uri: Uri): String? {
        // A file URI gives its path directly, and a content URI is copied into the cache; any
        // other scheme passes through as the raw URI string, which then has to carry a DjVu
        // extension to pass openFile.
        return when (uri.scheme) {
            "file" -> uri.path
            "content" -> getPathFromContentUri(uri)
            else -> uri.toString()
        }
    }

    // Copies the content into the cache dir; falls back to the URI string if that fails
    private fun getPathFromContentUri(uri: Uri): String {
        val context = requireContext()
        // This starts as the URI string, so a failed query, a missing row, a rejected name or an
        // exception all return it unchanged.
        var filePath = uri.toString()
        try {
            val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val fileName: String? = cursor.getString(columnIndex)
                    val cacheDir = context.cacheDir
                    // File(...).name keeps only the last path segment of the display name, so a
                    // name like "a/b.djvu" becomes "b.djvu"; a null name becomes the text "null".
                    val tempFile = File(cacheDir, File(fileName.toString()).name)
                    // The copy is made only when the resolved path lies directly inside the cache
                    // directory; otherwise filePath stays the URI string.
                    if (tempFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        val tempFilePath = tempFile.absolutePath
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(tempFilePath).use { output ->
                                input.copyTo(output)
                            }
                        }
                        // An existing cache file with the same name is overwritten.
                        filePath = tempFilePath
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return filePath
    }

    private fun openFile(filePath: String, page: Int = 0) {
        // Every entry point passes through this check, so history never records a path with the
        // wrong extension.
        if (!isValidDjvuFile(filePath)) {
            Toast.makeText(requireContext(), "请选择有效的DjVu文件(.djvu或.djv)", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The history entry is written before navigating, with page 0 for new picks and the stored
        // page for history items.
        HistoryManager.addToHistory(requireContext(), filePath, page)
        
        val args = Bundle().apply {
            // The keys "filePath" and "page" must match what the reader destination reads from its
            // arguments.
            putString("filePath", filePath)
            putInt("page", page)
        }
        findNavController().navigate(R.id.fourFragment, args)
    }

    private fun isValidDjvuFile(filePath: String): Boolean {
        val ext = if (filePath.contains("://")) {
            filePath.substringAfterLast('/')
        } else {
            filePath.substringAfterLast(File.separatorChar)
        }.substringAfterLast('.', "").lowercase(Locale.getDefault())
        // The comparison ignores case, so "Book.DJV" is accepted.
        return ext == "djvu" || ext == "djv"
    }

    private fun openSampleFile() {
        openFile("asset://json/test.djvu")
    }

    fun onHistoryItemClick(historyItem: HistoryManager.HistoryItem) {
        openFile(historyItem.filePath, historyItem.lastPage)
    }

    data class HistoryItem(
        val filePath: String,
        val fileName: String,
        val lastPage: Int,
        val lastAccess: Long
    )

    inner class HistoryAdapter(
        private val onItemClick: (HistoryManager.HistoryItem) -> Unit
    ) : ListAdapter<HistoryManager.HistoryItem, HistoryAdapter.ViewHolder>(
        object : DiffUtil.ItemCallback<HistoryManager.HistoryItem>() {
            /**
             * Rows are matched by path, so reopening a file updates its existing row instead of
             * adding a new one.
             */
            override fun areItemsTheSame(oldItem: HistoryManager.HistoryItem, newItem: HistoryManager.HistoryItem): Boolean {
                return oldItem.filePath == newItem.filePath
            }
            override fun areContentsTheSame(oldItem: HistoryManager.HistoryItem, newItem: HistoryManager.HistoryItem): Boolean {
                // Relies on HistoryItem equality, so a changed page or access time triggers a
                // rebind.
                return oldItem == newItem
            }
        }
    ) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)
            holder.tvFileName.text = item.fileName
            holder.tvFilePath.text = item.filePath
            // lastPage is zero-based and shown one-based, so a stored 0 displays as page 1.
            holder.tvLastPage.text = "上次阅读: 第${item.lastPage + 1}页"
            
            // lastAccess is treated as epoch milliseconds and formatted in the default locale and
            // time zone.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            holder.tvLastAccess.text = dateFormat.format(Date(item.lastAccess))
            
            // The listener captures the item bound at this moment, so a recycled row always
            // reports its current entry.
            holder.itemView.setOnClickListener {
                onItemClick(item)
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvFileName: TextView = view.findViewById(R.id.tvFileName)
            val tvFilePath: TextView = view.findViewById(R.id.tvFilePath)
            val tvLastPage: TextView = view.findViewById(R.id.tvLastPage)
            val tvLastAccess: TextView = view.findViewById(R.id.tvLastAccess)
        }
    }
}
