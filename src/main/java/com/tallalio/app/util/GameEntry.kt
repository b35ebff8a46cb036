/*
 * Pairs a game's display name with the folder it runs from.
 */
package com.tallalio.app.util

import java.io.File

data class GameEntry(
    val name: String,
    val dir: File
)
