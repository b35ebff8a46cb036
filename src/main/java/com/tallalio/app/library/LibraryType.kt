/*
 * The two kinds of library entry: games and APK files.
 */
package com.tallalio.app.library

enum class LibraryType {
    GAME,
    APK
}
