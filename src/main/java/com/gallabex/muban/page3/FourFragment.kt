package com.gallabex.muban.page3

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.axet.djvulibre.DjvuLibre
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.gallabex.sql.R
import com.gallabex.sql.databinding.FragmentFourBinding
import com.gallabex.sql.page2.HistoryManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FourFragment : Fragment() {
    private var _binding: FragmentFourBinding? = null
    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!
    private lateinit var djvuLibre: DjvuLibre
    private lateinit var pageImageView: PhotoView
    private lateinit var progressBar: ProgressBar
    /**
     * Zero-based page index, shown one-based in the counter and the dialog.
     */
    private var currentPage = 0
    private var initialPage = 0
    /**
     * Stays 0 until the decoder opens, so loadPage and the prev/next guards reject every page
     * before then.
     */
    private var totalPages = 0
    /**
     * Set only when an asset was copied, so onDestroy deletes that copy and never a user's own
     * file.
     */
    private var tempFile: File? = null
    /** Kept open while the decoder reads its descriptor, and closed in onDestroy. */
    private var fileStream: FileInputStream? = null
    /** Renders one page at a time on the one decoder, in the order they were asked for. */
    private val renderDispatcher = Dispatchers.IO.limitedParallelism(1)
    private lateinit var filePath: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFourBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filePath = arguments?.getString("filePath") ?: ""
        // The "page" argument is a zero-based index, with 0 used when it is missing.
        initialPage = arguments?.getInt("page", 0) ?: 0
        currentPage = initialPage

        // 初始化视图
        pageImageView = binding.pageImageView
        progressBar = binding.progressBar
        val btnPrev = binding.btnPrev
        val btnNext = binding.btnNext
        val btnBack = binding.btnBack
        val fabGoToPage = binding.fabGoToPage

        // 返回按钮处理
        btnBack.setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // 显示加载进度
        progressBar.visibility = View.VISIBLE

        // 在后台线程加载文件
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val file = if (filePath.startsWith("asset://")) {
                    // 如果是assets中的文件，复制到内部存储
                    copyAssetToInternalStorage(filePath.substringAfter("asset://"))
                } else {
                    File(filePath)
                }

                // 在主线程初始化DjvuLibre
                withContext(Dispatchers.Main) {
                    try {
                        // 获取文件描述符
                        val pfd = FileInputStream(file).also { fileStream = it }.fd
                        djvuLibre = DjvuLibre(pfd)
                        totalPages = djvuLibre.pagesCount

                        // 设置按钮点击监听
                        btnPrev.setOnClickListener { showPrevPage() }
                        btnNext.setOnClickListener { showNextPage() }
                        fabGoToPage.setOnClickListener { showPageSelectionDialog() }

                        // 加载初始页面
                        loadPage(initialPage)
                    } catch (e: Exception) {
                        showError("无法打开文件: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("文件处理失败: ${e.message}")
                }
            }
        }
    }

    private fun copyAssetToInternalStorage(assetPath: String): File {
        val context = requireContext()
        val assetManager = context.assets

        // 从assets获取文件
        val fileName = File(assetPath).name
        // The copy keeps only the asset's base name and overwrites any file of that name already
        // in filesDir.
        val outFile = File(context.filesDir, fileName)

        assetManager.open(assetPath).use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }

        tempFile = outFile
        return outFile
    }

    /**
     * Records the page in history and updates the counter before rendering starts; for example,
     * index 4 of 10 shows "5/10".
     */
    private fun loadPage(pageNumber: Int) {
        // 验证页码有效性
        if (pageNumber < 0 || pageNumber >= totalPages) {
            return
        }

        currentPage = pageNumber
        HistoryManager.updateHistoryPage(requireContext(), filePath, pageNumber)

        // 显示加载进度
        progressBar.visibility = View.VISIBLE
        binding.pageCounter.text = "${pageNumber + 1}/$totalPages" // 更新页码计数器

        // renderDispatcher runs one render at a time, so fast taps queue up and finish in order,
        // and the last page asked for is the last one shown.
        lifecycleScope.launch(renderDispatcher) {
            try {
                // 获取页面信息
                val pageInfo = djvuLibre.getPageInfo(pageNumber)

                // 创建位图并渲染
                val bitmap = createBitmap(pageInfo.width, pageInfo.height)
                djvuLibre.renderPage(bitmap, pageNumber, 0, 0,
                    pageInfo.width, pageInfo.height, 0, 0, pageInfo.width, pageInfo.height)

                withContext(Dispatchers.Main) {
                    pageImageView.setImageBitmap(bitmap)
                    progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("渲染失败: ${e.message}")
                }
            }
        }
    }

    private fun showPrevPage() {
        if (currentPage > 0) {
            // The bound is checked before stepping; loadPage then sets currentPage again to the
            // same value.
            currentPage--
            loadPage(currentPage)
        }
    }

    private fun showNextPage() {
        if (currentPage < totalPages - 1) {
            currentPage++
            loadPage(currentPage)
        }
    }

    private fun showPageSelectionDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_page_selection, null)
        val pageInput = dialogView.findViewById<EditText>(R.id.pageInput)
        pageInput.setText((currentPage + 1).toString())

        MaterialAlertDialogBuilder(requireContext())
            .setTitle("跳转至页面")
            .setView(dialogView)
            .setPositiveButton("确定") { _, _ ->
                val inputPage = pageInput.text.toString().toIntOrNull()
                // Input is one-based: entering "3" with 10 pages loads index 2, while text that is
                // not a number or is out of range is ignored without a message.
                if (inputPage != null && inputPage - 1 in 0 until totalPages) {
                    loadPage(inputPage - 1)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun createBitmap(width: Int, height: Int): Bitmap {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // Pre-filled with white, so any pixels the renderer leaves untouched show as white
            // rather than transparent.
            eraseColor(Color.WHITE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The stream is closed first, then the decoder, then any copied asset file is deleted;
            // an exception at any step skips the steps after it.
            fileStream?.close()
            djvuLibre.close()
            tempFile?.takeIf { it.exists() }?.delete()
        } catch (e: Exception) {
            Log.e("FourFragment", "清理资源失败", e)
        }
    }

    private fun showError(message: String) {
        // Hides the spinner so a failed load or render does not leave it showing.
        binding.progressBar.visibility = View.GONE
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onPause() {
        super.onPause()
        // filePath is lateinit and set only in onViewCreated, so this guard keeps a pause before
        // that point from throwing.
        if (::filePath.isInitialized) {
            HistoryManager.updateHistoryPage(context, filePath, currentPage)
        }
    }
}
