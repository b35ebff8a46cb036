/*
 * Holds one named set of joystick and A/B button coordinates.
 */
package com.tallalio.app.util

data class ControlProfile(
    val name: String,
    val joystickX: Float,
    val joystickY: Float,
    val buttonAX: Float,
    val buttonAY: Float,
    val buttonBX: Float,
    val buttonBY: Float
)
