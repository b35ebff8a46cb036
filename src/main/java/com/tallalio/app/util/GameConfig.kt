/*
 * Names a game's entry file, engine and orientation.
 */
package com.tallalio.app.util

data class GameConfig(
    val entry: String,
    val engine: String,
    val orientation: String
)
