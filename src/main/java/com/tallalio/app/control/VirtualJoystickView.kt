/*
 * Turns a finger on a round stick into one of nine directions. Each touch moves a knob, clamped to
 * 60% of the radius. The raw offset from the centre gives CENTER inside a quarter of the radius,
 * or else the nearest of eight 45-degree sectors. setDirection passes only changes to the
 * listener, and onDraw paints the base and the knob from the same offset.
 */
package com.tallalio.app.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * An on-screen stick: the finger's offset from the centre gives one of eight directions, or
 * CENTER inside the dead zone and when the finger lifts. The listener hears only changes.
 */
class VirtualJoystickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Direction {
        CENTER, UP, DOWN, LEFT, RIGHT, UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT
    }

    interface Listener {
        fun onDirectionChanged(direction: Direction)
    }

    private var listener: Listener? = null
    private var direction = Direction.CENTER
    private var knobX = 0f
    private var knobY = 0f
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC1E88E5.toInt() }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private fun radius(): Float = min(width, height) / 2f

    /**
     * Returning true for DOWN keeps the following MOVE and UP events coming to this view; any
     * other action is declined without a redraw.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = event.x - width / 2f
                val dy = event.y - height / 2f
                val distance = hypot(dx, dy)
                val limit = radius() * KNOB_TRAVEL
                // Only the drawn knob is clamped, and the direction still uses the unclamped
                // offset. With radius 100, a touch 200 px out gets a scale of 60/200 = 0.3.
                val scale = if (distance > limit && distance > 0f) limit / distance else 1f
                knobX = dx * scale
                knobY = dy * scale
                setDirection(directionFor(dx, dy, distance))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                knobX = 0f
                knobY = 0f
                setDirection(Direction.CENTER)
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private fun directionFor(dx: Float, dy: Float, distance: Float): Direction {
        if (distance < radius() * DEAD_ZONE) return Direction.CENTER
        // Screen y grows downward, so -dy points up; sector 0 is centred on the right.
        val degrees = Math.toDegrees(atan2(-dy, dx).toDouble())
        // Each sector spans 45 degrees around its direction. For example, an offset of (-10, 80)
        // gives about -97 degrees, -2.16 rounds to -2, and floorMod turns that into 6, which is
        // DOWN.
        val sector = Math.floorMod((degrees / 45.0).roundToInt(), 8)
        return SECTORS[sector]
    }

    private fun setDirection(next: Direction) {
        if (next == direction) return
        direction = next
        listener?.onDirectionChanged(next)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, radius(), basePaint)
        // The knob's radius is 40% of the base's, so at full travel of 60% its edge just reaches
        // the base's edge.
        canvas.drawCircle(cx + knobX, cy + knobY, radius() * (1f - KNOB_TRAVEL), knobPaint)
    }

    private companion object {
        const val DEAD_ZONE = 0.25f
        const val KNOB_TRAVEL = 0.6f
        val SECTORS = arrayOf(
            Direction.RIGHT, Direction.UP_RIGHT, Direction.UP, Direction.UP_LEFT,
            Direction.LEFT, Direction.DOWN_LEFT, Direction.DOWN, Direction.DOWN_RIGHT
        )
    }
}
