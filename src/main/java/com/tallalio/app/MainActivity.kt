/*
 * Runs a web game full-screen in a WebView and turns an on-screen joystick and two buttons into
 * synthetic key events sent to that WebView. The launching intent supplies the URL, engine and
 * orientation extras; a non-empty URL creates the WebView and wires the touch controls. Joystick
 * directions map to D-pad keys, and the A and B buttons map to Z and X. The sets of held keys are
 * diffed on each change and released on edit mode, pause and destroy, so the page never sees a key
 * stuck down. The settings button toggles an edit mode in which the same controls are dragged
 * instead, and their layouts are saved and restored as named profiles through ControlProfileStore.
 */
package com.tallalio.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.tallalio.app.control.VirtualJoystickView
import com.tallalio.app.util.CompatibilityManager
import com.tallalio.app.util.ControlProfile
import com.tallalio.app.util.ControlProfileStore
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var joystick: VirtualJoystickView
    private lateinit var btnA: Button
    private lateinit var btnB: Button
    private lateinit var btnBack: Button
    private lateinit var btnSettings: ImageButton
    private lateinit var editPanel: View
    private lateinit var profileLabel: TextView
    private lateinit var btnSaveProfile: Button
    private lateinit var btnLoadProfile: Button
    private lateinit var btnExitEdit: Button
    private var webView: WebView? = null
    /**
     * D-pad key codes currently held down. Each joystick change sends only the difference, and
     * releaseAllKeys uses this set to send the matching key-ups.
     */
    private val pressedDirKeys = mutableSetOf<Int>()
    /**
     * Z and X key codes whose button is currently held. They are released when edit mode is
     * entered or the activity pauses.
     */
    private val pressedActionKeys = mutableSetOf<Int>()
    private val profiles = mutableListOf<ControlProfile>()
    /**
     * Stays empty until initProfiles runs after the first layout pass.
     */
    private var currentProfileName: String = ""
    private var editMode = false
    /**
     * The view that received ACTION_DOWN in edit mode. MOVE events from any other view are ignored
     * until this one lifts.
     */
    private var draggingView: View? = null
    /**
     * Distance from the touch point to the view's top-left corner, kept so the view does not jump
     * under the finger when a drag starts.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    /**
     * Reused buffer for the root's on-screen origin, which avoids an allocation on every touch
     * event.
     */
    private val rootLocation = IntArray(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        enterImmersiveMode()

        root = findViewById(R.id.game_root)
        joystick = findViewById(R.id.joystick)
        btnA = findViewById(R.id.btn_action_a)
        btnB = findViewById(R.id.btn_action_b)
        btnBack = findViewById(R.id.btn_back_store)
        btnSettings = findViewById(R.id.btn_settings)
        editPanel = findViewById(R.id.edit_panel)
        profileLabel = findViewById(R.id.profile_name)
        btnSaveProfile = findViewById(R.id.btn_save_profile)
        btnLoadProfile = findViewById(R.id.btn_load_profile)
        btnExitEdit = findViewById(R.id.btn_exit_edit)

        // With an empty URL, no WebView or control listeners are created, and sendKey and
        // sendKeyPress return without doing anything.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val engine = intent.getStringExtra(EXTRA_ENGINE) ?: "webview"
        val orientation = intent.getStringExtra(EXTRA_ORIENTATION) ?: "landscape"

        applyOrientation(orientation)
        if (url.isNotEmpty()) {
            when (engine.lowercase(Locale.ROOT)) {
                "webview" -> setupWebView(url)
                else -> setupWebView(url)
            }
            setupControls()
        }

        btnBack.setOnClickListener { sendKeyPress(KeyEvent.KEYCODE_ESCAPE) }
        btnSettings.setOnClickListener { setEditMode(!editMode) }
        btnSaveProfile.setOnClickListener { showSaveProfileDialog() }
        btnLoadProfile.setOnClickListener { showLoadProfileDialog() }
        btnExitEdit.setOnClickListener { setEditMode(false) }
        // Posted so it runs after layout, when the root and the controls have real sizes.
        // normalizedCenter and setViewCenter both depend on those sizes.
        root.post { initProfiles() }
    }

    private fun setupWebView(url: String) {
        val container = findViewById<FrameLayout>(R.id.game_container)
        val view = WebView(this)
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            // Called last in the block, so any setting it changes takes precedence over the values
            // assigned above.
            CompatibilityManager.applyWebViewSettings(this)
        }
        // A WebViewClient keeps link navigation inside this WebView instead of handing URLs to
        // another app.
        view.webViewClient = WebViewClient()
        view.webChromeClient = WebChromeClient()
        container.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Takes focus so the page receives key input.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.loadUrl(url)
        webView = view
    }

    private fun setupControls() {
        joystick.setListener(object : VirtualJoystickView.Listener {
            override fun onDirectionChanged(direction: VirtualJoystickView.Direction) {
                // Diagonals hold two keys at once. CENTER maps to the empty set, which releases
                // everything currently held.
                val keys = when (direction) {
                    VirtualJoystickView.Direction.CENTER -> emptySet()
                    VirtualJoystickView.Direction.UP -> setOf(KeyEvent.KEYCODE_DPAD_UP)
                    VirtualJoystickView.Direction.DOWN -> setOf(KeyEvent.KEYCODE_DPAD_DOWN)
                    VirtualJoystickView.Direction.LEFT -> setOf(KeyEvent.KEYCODE_DPAD_LEFT)
                    VirtualJoystickView.Direction.RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_RIGHT)
                    VirtualJoystickView.Direction.UP_LEFT -> setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
                    VirtualJoystickView.Direction.UP_RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
                    VirtualJoystickView.Direction.DOWN_LEFT -> setOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
                    VirtualJoystickView.Direction.DOWN_RIGHT -> setOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
                }
                updateDirectionalKeys(keys)
            }
        })
        // In play mode it returns false, so the joystick's own touch handling runs. In edit mode
        // it consumes the event to drag the view.
        joystick.setOnTouchListener { v, event ->
            if (!editMode) return@setOnTouchListener false
            handleDrag(v, event)
            true
        }
        setupActionButton(btnA, KeyEvent.KEYCODE_Z)
        setupActionButton(btnB, KeyEvent.KEYCODE_X)
    }

    private fun setupActionButton(button: Button, keyCode: Int) {
        button.setOnTouchListener { v, event ->
            if (editMode) {
                handleDrag(v, event)
                return@setOnTouchListener true
            }
            // Returning true on ACTION_DOWN is what lets this listener receive the later UP or
            // CANCEL for the same gesture.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    sendKey(keyCode, KeyEvent.ACTION_DOWN)
                    pressedActionKeys.add(keyCode)
                    true
                }
                // CANCEL also sends key-up, so a gesture taken over by a parent does not leave Z
                // or X held.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    sendKey(keyCode, KeyEvent.ACTION_UP)
                    pressedActionKeys.remove(keyCode)
                    true
                }
                else -> false
            }
        }
    }

    private fun handleDrag(view: View, event: MotionEvent) {
        root.getLocationOnScreen(rootLocation)
        // Converts raw screen coordinates into the root's space, the same space as view.x and
        // view.y. For example, with the root at screen y=100, a touch at rawY=400 gives y=300; if
        // view.y is 250, dragOffsetY is -50, and moving to rawY=500 puts view.y at 350.
        val x = event.rawX - rootLocation[0]
        val y = event.rawY - rootLocation[1]
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                draggingView = view
                dragOffsetX = view.x - x
                dragOffsetY = view.y - y
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingView !== view) return
                // Clamping to the root size minus the view size keeps the whole control on screen.
                val maxX = (root.width - view.width).toFloat()
                val maxY = (root.height - view.height).toFloat()
                view.x = (x + dragOffsetX).coerceIn(0f, maxX)
                view.y = (y + dragOffsetY).coerceIn(0f, maxY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (draggingView === view) {
                    draggingView = null
                }
            }
        }
    }

    private fun initProfiles() {
        // Returns the stored profiles together with the name that was last selected, which may be
        // null.
        val (loaded, currentName) = ControlProfileStore.load(this)
        profiles.clear()
        profiles.addAll(loaded)
        if (profiles.isNotEmpty()) {
            currentProfileName = currentName ?: profiles.first().name
            // If the stored name matches no profile, the first profile is applied instead.
            val current = profiles.firstOrNull { it.name == currentProfileName } ?: profiles.first()
            applyProfile(current)
        } else {
            // On first run, the current layout positions are saved as the default profile, so
            // loading always has at least one entry.
            val defaultName = getString(R.string.profile_default)
            val profile = captureProfile(defaultName)
            profiles.add(profile)
            currentProfileName = profile.name
            ControlProfileStore.save(this, profiles, currentProfileName)
        }
        updateProfileLabel()
    }

    private fun setEditMode(enabled: Boolean) {
        editMode = enabled
        editPanel.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            // Entering edit mode sends key-up for every held key. Touches are now used for
            // dragging, so the matching UP would otherwise never be sent.
            releaseAllKeys()
        }
        if (!enabled) {
            // Leaving edit mode mid-drag drops the dragged view, so a later MOVE cannot reposition
            // it.
            draggingView = null
        }
    }

    private fun updateProfileLabel() {
        profileLabel.text = getString(R.string.profile_label) + currentProfileName
    }

    private fun showSaveProfileDialog() {
        val input = EditText(this)
        input.hint = getString(R.string.profile_input_hint)
        input.setText(currentProfileName)
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_input_title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                // The name is trimmed first, so a name made only of whitespace is rejected as
                // empty.
                if (name.isBlank()) {
                    Toast.makeText(this, getString(R.string.profile_name_empty), Toast.LENGTH_SHORT).show()
                } else {
                    saveCurrentProfile(name)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showLoadProfileDialog() {
        if (profiles.isEmpty()) return
        val names = profiles.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_choose_title)
            .setItems(names) { _, which ->
                val profile = profiles[which]
                currentProfileName = profile.name
                applyProfile(profile)
                ControlProfileStore.save(this, profiles, currentProfileName)
                updateProfileLabel()
            }
            .show()
    }

    /**
     * Saving under an existing name replaces that entry in place and keeps the list order. A new
     * name is appended. In both cases the store is rewritten and this profile becomes current.
     */
    private fun saveCurrentProfile(name: String) {
        val profile = captureProfile(name)
        val index = profiles.indexOfFirst { it.name == name }
        if (index >= 0) {
            profiles[index] = profile
        } else {
            profiles.add(profile)
        }
        currentProfileName = name
        ControlProfileStore.save(this, profiles, currentProfileName)
        updateProfileLabel()
    }

    /**
     * Positions are stored as control centers relative to the root size, so a profile still fits
     * after the screen size or orientation changes.
     */
    private fun captureProfile(name: String): ControlProfile {
        val joystickPos = normalizedCenter(joystick)
        val aPos = normalizedCenter(btnA)
        val bPos = normalizedCenter(btnB)
        return ControlProfile(
            name = name,
            joystickX = joystickPos.first,
            joystickY = joystickPos.second,
            buttonAX = aPos.first,
            buttonAY = aPos.second,
            buttonBX = bPos.first,
            buttonBY = bPos.second
        )
    }

    private fun applyProfile(profile: ControlProfile) {
        setViewCenter(joystick, profile.joystickX, profile.joystickY)
        setViewCenter(btnA, profile.buttonAX, profile.buttonAY)
        setViewCenter(btnB, profile.buttonBX, profile.buttonBY)
    }

    private fun normalizedCenter(view: View): Pair<Float, Float> {
        // Example: with a root 2000 px wide and a 200 px button at x=100, centerX is 200 and the
        // stored value is 0.1.
        val centerX = view.x + view.width / 2f
        val centerY = view.y + view.height / 2f
        // Raising the size to at least 1 avoids dividing by zero if the root has not been laid out
        // yet.
        val w = root.width.coerceAtLeast(1)
        val h = root.height.coerceAtLeast(1)
        return Pair(centerX / w, centerY / h)
    }

    /**
     * The inverse of normalizedCenter. With a root 2000 px wide, nx=0.1 gives centerX=200, and a
     * 200 px view is placed at x=100.
     */
    private fun setViewCenter(view: View, nx: Float, ny: Float) {
        val w = root.width.toFloat().coerceAtLeast(1f)
        val h = root.height.toFloat().coerceAtLeast(1f)
        val centerX = nx.coerceIn(0f, 1f) * w
        val centerY = ny.coerceIn(0f, 1f) * h
        val maxX = (root.width - view.width).toFloat()
        val maxY = (root.height - view.height).toFloat()
        // The top-left corner is clamped as well, so a center near an edge still leaves the whole
        // view inside the root.
        view.x = (centerX - view.width / 2f).coerceIn(0f, maxX)
        view.y = (centerY - view.height / 2f).coerceIn(0f, maxY)
    }

    /**
     * Example: going from UP_LEFT to UP gives releases={LEFT} and presses={}, so UP is not pressed
     * a second time.
     */
    private fun updateDirectionalKeys(next: Set<Int>) {
        val releases = pressedDirKeys.subtract(next)
        val presses = next.subtract(pressedDirKeys)
        releases.forEach { sendKey(it, KeyEvent.ACTION_UP) }
        presses.forEach { sendKey(it, KeyEvent.ACTION_DOWN) }
        pressedDirKeys.clear()
        pressedDirKeys.addAll(next)
    }

    private fun sendKey(keyCode: Int, action: Int) {
        val target = webView ?: return
        val time = SystemClock.uptimeMillis()
        // Builds a key event with repeat count 0 and the same down and event times.
        val event = KeyEvent(time, time, action, keyCode, 0)
        target.dispatchKeyEvent(event)
    }

    /**
     * Sends down and up back to back as a single tap. The back button uses this to deliver ESCAPE
     * to the page.
     */
    private fun sendKeyPress(keyCode: Int) {
        val target = webView ?: return
        val time = SystemClock.uptimeMillis()
        val down = KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0)
        val up = KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0)
        target.dispatchKeyEvent(down)
        target.dispatchKeyEvent(up)
    }

    private fun enterImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // The hidden system bars come back briefly when the user swipes from the screen edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun applyOrientation(value: String) {
        // Any other value, including the default "landscape", selects landscape.
        requestedOrientation = when (value.lowercase(Locale.ROOT).trim()) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "sensor", "full_sensor", "fullsensor" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            "unspecified" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    override fun onBackPressed() {
        val target = webView
        // Back first steps through the WebView's page history and only leaves the activity when
        // there is nothing to go back to.
        if (target?.canGoBack() == true) {
            target.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // Keys are released before pausing, while the WebView can still receive the key-up events.
        releaseAllKeys()
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // This must run before webView is cleared, because sendKey does nothing once webView is
        // null.
        releaseAllKeys()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private fun releaseAllKeys() {
        // Takes a copy of both sets before sending, then clears them so nothing is released twice.
        val allKeys = pressedDirKeys.toList() + pressedActionKeys.toList()
        allKeys.forEach { sendKey(it, KeyEvent.ACTION_UP) }
        pressedDirKeys.clear()
        pressedActionKeys.clear()
    }

    /**
     * Intent extra keys read in onCreate to choose the game URL, engine and screen orientation.
     */
    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_ENGINE = "extra_engine"
        const val EXTRA_ORIENTATION = "extra_orientation"
    }
}
