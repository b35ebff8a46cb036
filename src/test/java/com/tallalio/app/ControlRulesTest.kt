/*
 * Robolectric checks of the joystick's dead zone and sectors, and of how ControlProfileStore reads
 * stored profiles.
 */
package com.tallalio.app

import android.content.Context
import android.view.MotionEvent
import com.tallalio.app.control.VirtualJoystickView
import com.tallalio.app.control.VirtualJoystickView.Direction
import com.tallalio.app.util.ControlProfileStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControlRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun joystickDeadZoneAndEightSectors() {
        val heard = mutableListOf<Direction>()
        val stick = VirtualJoystickView(context)
        // A 200x200 stick has radius 100, so the dead zone is 25 and the knob travel is 60.
        stick.layout(0, 0, 200, 200)
        stick.setListener(object : VirtualJoystickView.Listener {
            override fun onDirectionChanged(direction: Direction) {
                heard.add(direction)
            }
        })
        fun at(action: Int, dx: Float, dy: Float) =
            stick.onTouchEvent(MotionEvent.obtain(0, 0, action, 100 + dx, 100 + dy, 0))

        // Offsets of 14.1 and 24 stay inside the dead zone, so the direction stays CENTER and
        // nothing is heard.
        at(MotionEvent.ACTION_DOWN, 10f, -10f)
        at(MotionEvent.ACTION_MOVE, 0f, -24f)
        assertEquals(emptyList<Direction>(), heard)
        val cases = listOf(
            Direction.UP to (0f to -80f), Direction.UP_RIGHT to (60f to -60f),
            Direction.RIGHT to (80f to 10f), Direction.DOWN_RIGHT to (60f to 60f),
            Direction.DOWN to (-10f to 80f), Direction.DOWN_LEFT to (-60f to 60f),
            Direction.LEFT to (-80f to -10f), Direction.UP_LEFT to (-60f to -60f)
        )
        // Each case differs from the one before it, so each is heard exactly once and in order.
        cases.forEach { (_, offset) -> at(MotionEvent.ACTION_MOVE, offset.first, offset.second) }
        // A touch about 417 px out at roughly 136 degrees still rounds to UP_LEFT, the current
        // direction, so only the cancel adds CENTER.
        at(MotionEvent.ACTION_MOVE, -300f, -290f)
        at(MotionEvent.ACTION_CANCEL, -60f, -60f)
        assertEquals(cases.map { it.first } + Direction.CENTER, heard)
    }

    @Test
    fun profileStoreSkipsBadEntriesAndBlankNames() {
        // Entries that are not objects, or that have blank names, are dropped; commit writes
        // before load reads.
        context.getSharedPreferences("control_profiles", Context.MODE_PRIVATE).edit()
            .putString("profiles", """[{"name":"a","jx":0.3}, "junk", {"name":"  "}, {"name":"b"}]""")
            .putString("current", "b")
            .commit()
        val (profiles, current) = ControlProfileStore.load(context)
        assertEquals(listOf("a", "b"), profiles.map { it.name })
        // Keys a profile lacks take defaults; for example, b gets joystickY 0.8.
        assertEquals(0.3f, profiles[0].joystickX)
        assertEquals(0.8f, profiles[1].joystickY)
        assertEquals("b", current)
    }
}
