/*
 * Shows the games found in the library directory as a list and opens the chosen one through a
 * local HTTP server. onCreate builds the views and initialises the compatibility profile and
 * DownloadQueue. onResume registers for library-change broadcasts and reloads the list, and
 * onPause stops those broadcasts. refreshGames keeps the games list and the adapter's names in the
 * same order, so a clicked position maps straight to its entry. launchGame loads or builds a
 * case-insensitive file index, starts GameServer and passes the game's URL, engine and orientation
 * to MainActivity.
 */
package com.tallalio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tallalio.app.download.DownloadQueue
import com.tallalio.app.server.CaseInsensitiveFileIndex
import com.tallalio.app.server.GameServer
import com.tallalio.app.util.CompatibilityManager
import com.tallalio.app.util.GameConfigLoader
import com.tallalio.app.util.GameEntry
import com.tallalio.app.util.GameLibrary
import com.tallalio.app.util.NotificationAccess
import com.tallalio.app.util.StorageAccess
import java.io.File

class StartActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var emptyText: TextView
    private lateinit var pathText: TextView
    private lateinit var deviceText: TextView
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * Holds the entries behind the adapter's display names, index for index, and refreshGames
     * always replaces both together.
     */
    private val games = mutableListOf<GameEntry>()

    /**
     * Reloads without asking for storage, so a library broadcast never opens a permission request.
     */
    private val libraryChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshGames(requestIfMissing = false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)

        listView = findViewById(R.id.game_list)
        emptyText = findViewById(R.id.empty_text)
        pathText = findViewById(R.id.library_path)
        deviceText = findViewById(R.id.device_info)

        // The returned profile supplies the manufacturer, model and SDK level shown in the device
        // line.
        val profile = CompatibilityManager.init()
        deviceText.text = getString(
            R.string.device_info,
            profile.manufacturer,
            profile.model,
            profile.sdkInt
        )

        DownloadQueue.init(applicationContext)

        // The adapter starts with an empty mutable backing list, because refreshGames calls clear
        // and addAll on it.
        adapter = ArrayAdapter(this, R.layout.item_game, mutableListOf())
        listView.adapter = adapter
        // The ListView shows this view while the adapter has no rows, and refreshGames also sets
        // its visibility directly.
        listView.emptyView = emptyText
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val entry = games.getOrNull(position) ?: return@OnItemClickListener
            launchGame(entry.dir)
        }

        findViewById<Button>(R.id.btn_store).setOnClickListener {
            startActivity(Intent(this, StoreActivity::class.java))
        }
        findViewById<Button>(R.id.btn_refresh).setOnClickListener {
            // The refresh button is the only path that asks for storage access when it is missing.
            refreshGames(requestIfMissing = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so updates arrive only while the list is
        // visible.
        // The broadcast comes from this app only, so from API 33 the receiver is not exported.
        val filter = IntentFilter(GameLibrary.ACTION_LIBRARY_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.registerWithFlags(this, libraryChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(libraryChangedReceiver, filter)
        }
        // The activity asks again on every resume until notification permission is granted.
        if (!NotificationAccess.hasPermission(this)) {
            NotificationAccess.request(this)
        }
        // The activity reloads on every resume, so a library broadcast missed while paused still
        // shows up.
        refreshGames(requestIfMissing = false)
    }

    override fun onPause() {
        super.onPause()
        // Swallows the exception thrown when the receiver is not registered at this point.
        try {
            unregisterReceiver(libraryChangedReceiver)
        } catch (_: Exception) {
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the result for the storage request triggers a refresh, and only when storage access
        // was actually granted.
        if (requestCode == StorageAccess.REQUEST_CODE) {
            if (StorageAccess.hasStorageAccess(this)) {
                refreshGames(requestIfMissing = false)
            }
        }
    }

    /**
     * Without storage access, requestIfMissing decides between prompting the user and showing an
     * empty list with the placeholder path. With access, the method reads the games directory and
     * replaces the contents of both games and the adapter.
     */
    private fun refreshGames(requestIfMissing: Boolean) {
        if (!StorageAccess.hasStorageAccess(this)) {
            if (requestIfMissing) {
                StorageAccess.requestStorageAccess(this)
            } else {
                games.clear()
                adapter.clear()
                adapter.notifyDataSetChanged()
                pathText.text = getString(R.string.library_path_placeholder)
                emptyText.text = getString(R.string.library_empty)
                emptyText.visibility = View.VISIBLE
            }
            // It also returns after prompting, so the old rows stay until
            // onRequestPermissionsResult refreshes the list.
            return
        }

        val gamesDir = GameLibrary.getGamesDir(this)
        pathText.text = getString(R.string.library_path, gamesDir.absolutePath)

        val list = GameLibrary.listGames(this)
        games.clear()
        games.addAll(list)
        adapter.clear()
        // Only the names go to the adapter. The click handler finds the full entry in games by the
        // same position.
        adapter.addAll(list.map { it.name })
        adapter.notifyDataSetChanged()

        emptyText.text = getString(R.string.library_empty)
        // For example, two games found hides the empty text, while zero games shows the
        // library_empty message.
        emptyText.visibility = if (games.isEmpty()) View.VISIBLE else View.GONE
    }
}

/** Opens a game from StartActivity's list or StoreActivity's library. */
internal fun Context.launchGame(gameDir: File) {
    // Reuse the cached case-insensitive index; rebuild and store it when it can't be loaded.
    val indexFile = File(gameDir, ".case_index.json")
    val index = CaseInsensitiveFileIndex(gameDir)
    if (!index.load(indexFile)) {
        index.build()
        index.save(indexFile)
    }

    val port = GameServer.start(gameDir, index)
    // A returned port of 0 ends the launch without opening MainActivity or telling the user.
    if (port == 0) {
        return
    }

    val cfg = GameConfigLoader.loadFromDir(gameDir)
    val url = "http://127.0.0.1:$port/${cfg.entry.trimStart('/')}"
    val intent = Intent(this, MainActivity::class.java).apply {
        putExtra(MainActivity.EXTRA_URL, url)
        putExtra(MainActivity.EXTRA_ENGINE, cfg.engine)
        putExtra(MainActivity.EXTRA_ORIENTATION, cfg.orientation)
    }
    startActivity(intent)
}
