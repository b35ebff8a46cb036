/*
 * One library entry: kind, name, file, optional package name, install state.
 */
package com.tallalio.app.library

import java.io.File

data class LibraryItem(
    val type: LibraryType,
    val name: String,
    val file: File,
    val packageName: String?,
    val installed: Boolean
)
