/*
 * Holds the device facts read by CompatibilityManager.init; legacyMode is true below API 26.
 */
package com.tallalio.app.util

data class CompatibilityProfile(
    val sdkInt: Int,
    val manufacturer: String,
    val model: String,
    val legacyMode: Boolean
)
