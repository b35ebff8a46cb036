/*
 * Runs the store screen: a WebView store page, a download list and a library list share one area,
 * and a tab index picks which one is visible. Downloads started from the page go to DownloadQueue.
 * The queue's task snapshots come back to the download list through a listener that is attached
 * only between onStart and onStop. The library is rebuilt from GameLibrary's games and the APKs in
 * its downloads directory on resume, when its tab opens and on each library-changed broadcast
 * while resumed.
 */
package com.tallalio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.tallalio.app.download.DownloadAdapter
import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.download.DownloadTask
import com.tallalio.app.library.LibraryAdapter
import com.tallalio.app.library.LibraryItem
import com.tallalio.app.library.LibraryType
import com.tallalio.app.util.GameLibrary

/**
 * Store page, download queue and library, switched by the tabs along the bottom.
 */
class StoreActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Panes and tabs are kept in the same order as the TAB_ constants, so one index selects both a
     * pane and its button.
     */
    private lateinit var panes: List<View>
    private lateinit var tabs: List<Button>
    private lateinit var downloadAdapter: DownloadAdapter
    private lateinit var libraryAdapter: LibraryAdapter

    /** Tasks arrive on the download worker's thread. */
    private val queueListener = object : DownloadQueue.Listener {
        override fun onTasksChanged(tasks: List<DownloadTask>) {
            // The adapter may only be touched on the UI thread, so each snapshot is handed over
            // through runOnUiThread.
            runOnUiThread { downloadAdapter.submit(tasks) }
        }
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshLibrary()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        webView = findViewById(R.id.store_web)
        val downloadList = findViewById<ListView>(R.id.download_list)
        val libraryList = findViewById<ListView>(R.id.library_list)
        panes = listOf(webView, downloadList, libraryList)
        tabs = listOf(
            findViewById(R.id.tab_store),
            findViewById(R.id.tab_downloads),
            findViewById(R.id.tab_library)
        )
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { showTab(i) } }

        downloadAdapter = DownloadAdapter(
            this, mutableListOf(), PauseOrResumeTask(), CancelTask(), ClearTaskRecord()
        )
        downloadList.adapter = downloadAdapter
        libraryAdapter = LibraryAdapter(this, mutableListOf(), ::openItem, ::confirmDelete)
        libraryList.adapter = libraryAdapter

        // The store page needs JavaScript and DOM storage, and a plain WebViewClient keeps
        // navigation inside this WebView instead of handing links to a browser.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        // The file name comes from Content-Disposition, the URL or the MIME type; for example, a
        // URL ending in a.apk gives a.apk. The view then switches to the downloads tab so the new
        // row can be seen.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            DownloadQueue.enqueue(this, url, URLUtil.guessFileName(url, contentDisposition, mimeType))
            showTab(TAB_DOWNLOADS)
        }
        webView.loadUrl(getString(R.string.store_url))
        showTab(TAB_STORE)
    }

    override fun onStart() {
        super.onStart()
        // This is attached in onStart, after onCreate has built the adapter that the listener
        // writes to.
        DownloadQueue.addListener(queueListener)
    }

    override fun onStop() {
        DownloadQueue.removeListener(queueListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(GameLibrary.ACTION_LIBRARY_CHANGED)
        // From API 33 on, the receiver is registered as not exported, so only this app and the
        // system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerWithFlags(
                this, downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(downloadReceiver, filter)
        }
        // The receiver is off while paused, so the library is rebuilt here to pick up changes made
        // in that time.
        refreshLibrary()
    }

    override fun onPause() {
        unregisterReceiver(downloadReceiver)
        super.onPause()
    }

    /**
     * Only the pane at index is visible and only its tab is coloured as selected; index 2 also
     * rebuilds the library.
     */
    private fun showTab(index: Int) {
        panes.forEachIndexed { i, pane -> pane.visibility = if (i == index) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(
                ContextCompat.getColor(this, if (i == index) R.color.primary else R.color.bottom_nav_unselected)
            )
        }
        if (index == TAB_LIBRARY) refreshLibrary()
    }

    /**
     * Games come first, then APKs sorted by lowercase name. A missing or unreadable downloads
     * directory makes listFiles return null, which orEmpty turns into no APK rows.
     */
    private fun refreshLibrary() {
        val games = GameLibrary.listGames(this).map {
            LibraryItem(LibraryType.GAME, it.name, it.dir, null, false)
        }
        val apks = GameLibrary.getDownloadsDir(this)
            .listFiles { file -> file.isFile && file.name.endsWith(".apk", true) }
            .orEmpty()
            .sortedBy { it.name.lowercase() }
            .map { apk ->
                val pkg = packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName
                // An APK the package manager cannot parse has no package name and counts as not
                // installed.
                LibraryItem(LibraryType.APK, apk.name, apk, pkg, pkg != null && isInstalled(pkg))
            }
        libraryAdapter.submit(games + apks)
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, and
     * that maps to false.
     */
    private fun isInstalled(packageName: String): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Games launch from their directory. An installed APK starts its app through its launch
     * intent, and nothing happens if it has none. Any other APK goes to the system installer.
     */
    private fun openItem(item: LibraryItem) {
        when {
            item.type == LibraryType.GAME -> launchGame(item.file)
            item.installed -> packageManager.getLaunchIntentForPackage(item.packageName!!)
                ?.let { startActivity(it) }
            else -> {
                // The installer gets a content URI with a temporary read grant, so the authority
                // must match the app's FileProvider declaration.
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", item.file)
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
    }

    private fun confirmDelete(item: LibraryItem) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.library_delete_confirm, item.name))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                item.file.delete()
                // The list is not rebuilt here; the update is left to
                // GameLibrary.notifyLibraryChanged.
                GameLibrary.notifyLibraryChanged(this)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private companion object {
        const val TAB_STORE = 0
        const val TAB_DOWNLOADS = 1
        const val TAB_LIBRARY = 2
    }
}
