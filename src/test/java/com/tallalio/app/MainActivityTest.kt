/*
 * Exercises MainActivity, the player screen, under Robolectric. The tests cover the loaded URL,
 * orientation values, on-screen controls turned into key events, edit mode, saved layout profiles
 * and back handling. KeyRecordingWebView replaces WebView's shadow so that each key event reaching
 * the game's WebView is kept as +NAME or -NAME, and the tests compare those lists. start launches
 * the activity with the URL and orientation extras, and small helpers send raw touch events and
 * fill in the profile dialogs.
 */
package com.tallalio.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.tallalio.app.util.ControlProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps no key events: this one writes them down as +KEY and -KEY. */
@Implements(WebView::class)
class KeyRecordingWebView : ShadowWebView() {
    /**
     * Entries are kept in arrival order. Tests read the list through keys() and clear it between
     * phases.
     */
    val keys = mutableListOf<String>()

    @Implementation
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any action other than down, such as up, is recorded as a release.
        val sign = if (event.action == KeyEvent.ACTION_DOWN) "+" else "-"
        // Reflection finds the KEYCODE_ constant whose value equals the event's code, so
        // KEYCODE_DPAD_UP is written as DPAD_UP. first throws if no constant matches.
        keys.add(sign + KeyEvent::class.java.fields.first { it.name.startsWith("KEYCODE_") && it.getInt(null) == event.keyCode }
            .name.removePrefix("KEYCODE_"))
        // Reports the event as handled.
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyRecordingWebView::class])
class MainActivityTest {
    /**
     * The default URL is never fetched; tests only read what the WebView was told to load. A null
     * url starts the screen with no game.
     */
    private fun start(url: String? = "http://127.0.0.1:9/index.html", orientation: String? = null):
        ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_URL, url)
            .putExtra(MainActivity.EXTRA_ORIENTATION, orientation)
        // setup() takes the activity through resume and makes it visible, so the views exist
        // before the test touches them.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The WebView, when there is one, is the first child of game_container. getChildAt gives null
     * when the container is empty.
     */
    private fun MainActivity.web(): WebView? =
        findViewById<FrameLayout>(R.id.game_container).getChildAt(0) as WebView?

    private fun MainActivity.keys(): MutableList<String> = Shadow.extract<KeyRecordingWebView>(web()).keys

    /**
     * Builds a single-pointer event at (x, y) and hands it straight to the view, skipping any hit
     * testing in parents.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** Drags view by (dx, dy) from its own top-left corner in screen coordinates. */
    private fun drag(view: View, dx: Float, dy: Float) {
        // Down is sent at the view's position, and move and up add (dx, dy). The edit-mode checks
        // expect the view to end up shifted by exactly that amount.
        touch(view, MotionEvent.ACTION_DOWN, view.x, view.y)
        touch(view, MotionEvent.ACTION_MOVE, view.x + dx, view.y + dy)
        touch(view, MotionEvent.ACTION_UP, view.x + dx, view.y + dy)
    }

    /**
     * Searches depth first and returns the first EditText found, or null.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Opens the save dialog, types name into its text field and confirms. Idling the main looper
     * afterwards lets queued work finish before the caller checks names and labels.
     */
    private fun saveProfile(activity: MainActivity, name: String) {
        activity.findViewById<View>(R.id.btn_save_profile).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the names from the first member of the pair that load returns, in stored order.
     */
    private fun savedNames() = ControlProfileStore.load(RuntimeEnvironment.getApplication()).first.map { it.name }

    @Test
    fun playerLoadsTheGameUrl() {
        val activity = start(orientation = "portrait").get()
        val web = activity.web()!!
        // Exactly one child is added, the WebView.
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.game_container).childCount)
        assertEquals("http://127.0.0.1:9/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // With no URL, no WebView is created. The touch and click that follow pass only if
        // controls cope with having no game to send keys to.
        val idle = start(url = null).get()
        assertEquals(null, idle.web())
        touch(idle.findViewById(R.id.btn_action_a), MotionEvent.ACTION_DOWN, 1f, 1f)
        idle.findViewById<View>(R.id.btn_back_store).performClick()
    }

    @Test
    fun orientationValues() {
        // " Sensor", with its leading space and capital, is accepted as full sensor. "unspecified"
        // maps directly, and an unknown value such as "upside" falls back to landscape. Each value
        // is also the assert message.
        mapOf(
            " Sensor" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            "unspecified" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            "upside" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ).forEach { (value, expected) ->
            assertEquals(value, expected, start(orientation = value).get().requestedOrientation)
        }
    }

    @Test
    fun controlsSendKeysToTheGame() {
        val controller = start()
        val activity = controller.get()
        val stick = activity.findViewById<View>(R.id.joystick)
        // Half the width is used as the centre on both axes.
        val c = stick.width / 2f
        // Down at (c-50, c-50) is up and left, so UP then LEFT are pressed. The move to (c, c-60)
        // points straight up, so LEFT is released, and lifting the finger releases UP.
        touch(stick, MotionEvent.ACTION_DOWN, c - 50, c - 50)
        touch(stick, MotionEvent.ACTION_MOVE, c, c - 60)
        touch(stick, MotionEvent.ACTION_UP, c, c - 60)
        assertEquals(listOf("+DPAD_UP", "+DPAD_LEFT", "-DPAD_LEFT", "-DPAD_UP"), activity.keys())
        activity.keys().clear()

        val a = activity.findViewById<View>(R.id.btn_action_a)
        val b = activity.findViewById<View>(R.id.btn_action_b)
        // A sends Z and B sends X. ACTION_CANCEL releases a button just as ACTION_UP does. The
        // back-to-store click sends a full ESCAPE press and release.
        touch(a, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(a, MotionEvent.ACTION_UP, 1f, 1f)
        touch(b, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(b, MotionEvent.ACTION_CANCEL, 1f, 1f)
        activity.findViewById<View>(R.id.btn_back_store).performClick()
        assertEquals(listOf("+Z", "-Z", "+X", "-X", "+ESCAPE", "-ESCAPE"), activity.keys())
        activity.keys().clear()

        // The stick pushed down-right holds DOWN and RIGHT, then A holds Z. Pausing releases every
        // held key in the order they were pressed.
        touch(stick, MotionEvent.ACTION_DOWN, c + 60, c + 60)
        touch(a, MotionEvent.ACTION_DOWN, 1f, 1f)
        controller.pause()
        assertEquals(listOf("+DPAD_DOWN", "+DPAD_RIGHT", "+Z", "-DPAD_DOWN", "-DPAD_RIGHT", "-Z"), activity.keys())
    }

    @Test
    fun editModeMovesControlsInsideTheScreen() {
        val activity = start().get()
        val root = activity.findViewById<View>(R.id.game_root)
        val panel = activity.findViewById<View>(R.id.edit_panel)
        val stick = activity.findViewById<View>(R.id.joystick)
        val a = activity.findViewById<View>(R.id.btn_action_a)
        // A is still held when edit mode opens. The check below shows its release is sent, so the
        // game never keeps a stuck key.
        touch(a, MotionEvent.ACTION_DOWN, 1f, 1f)
        activity.findViewById<View>(R.id.btn_settings).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(listOf("+Z", "-Z"), activity.keys())

        val (x, y) = stick.x to stick.y
        // In edit mode, a drag moves the control by the exact offset instead of sending keys.
        drag(stick, 30f, -20f)
        assertEquals(x + 30f, stick.x)
        assertEquals(y - 20f, stick.y)
        val ax = a.x
        // A move with no down before it leaves the button where it is.
        touch(a, MotionEvent.ACTION_MOVE, 5f, 5f)
        assertEquals(ax, a.x)
        // An oversized drag is clamped so the button's right and bottom edges meet the root's, for
        // example x = root.width - a.width.
        drag(a, 5000f, 5000f)
        assertEquals((root.width - a.width).toFloat(), a.x)
        assertEquals((root.height - a.height).toFloat(), a.y)
        // No new keys appear, so touches in edit mode never reach the game.
        assertEquals(listOf("+Z", "-Z"), activity.keys())

        activity.findViewById<View>(R.id.btn_exit_edit).performClick()
        assertEquals(View.GONE, panel.visibility)
        // After leaving edit mode, the button sends keys again.
        touch(a, MotionEvent.ACTION_DOWN, 1f, 1f)
        assertEquals("+Z", activity.keys().last())
    }

    @Test
    fun layoutProfilesAreSavedLoadedAndKept() {
        val activity = start().get()
        val label = activity.findViewById<android.widget.TextView>(R.id.profile_name)
        val stick = activity.findViewById<View>(R.id.joystick)
        // At first the store holds only Default, and the label shows it as current.
        assertEquals(listOf("Default"), savedNames())
        assertEquals("Profile: Default", label.text.toString())
        val home = stick.x to stick.y

        activity.findViewById<View>(R.id.btn_settings).performClick()
        drag(stick, 40f, -30f)
        // Saving under a new name appends that name and makes it the current profile.
        saveProfile(activity, "Mine")
        val mine = stick.x to stick.y
        assertEquals(listOf("Default", "Mine"), savedNames())
        assertEquals("Profile: Mine", label.text.toString())
        // A name made only of spaces is refused with a toast, and nothing is stored.
        saveProfile(activity, "   ")
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Default", "Mine"), savedNames())
        drag(stick, 10f, 0f)
        // Saving under an existing name does not add a second Default entry.
        saveProfile(activity, "Default")
        assertEquals(listOf("Default", "Mine"), savedNames())

        activity.findViewById<View>(R.id.btn_load_profile).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The load dialog lists names in stored order. Clicking position 1 picks Mine and puts the
        // stick back where it was saved.
        assertEquals(listOf("Default", "Mine"), (0..1).map { dialog.listView.adapter.getItem(it) })
        dialog.listView.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        assertEquals(mine, stick.x to stick.y)
        assertEquals("Profile: Mine", label.text.toString())

        // A new activity opens with the stick at Mine's position, so the last chosen layout
        // outlives the activity. The final check confirms the drag really moved the stick, which
        // gives the comparison meaning.
        val again = start().get()
        assertEquals(mine, again.findViewById<View>(R.id.joystick).let { it.x to it.y })
        assertTrue(home != mine)
    }

    @Test
    fun backGoesBackInTheGameFirst() {
        val activity = start().get()
        val web = shadowOf(activity.web()!!)
        // While the WebView can go back, back steps through its history and the activity stays.
        // Once it cannot, the activity finishes.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(!activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
