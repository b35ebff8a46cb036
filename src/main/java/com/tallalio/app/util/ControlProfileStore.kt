/*
 * Keeps control profiles and the selected profile name in private shared preferences, with the
 * whole list stored as one JSON array string. save always rewrites the entire list, and the short
 * keys it writes are the ones load reads back.
 */
package com.tallalio.app.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ControlProfileStore {
    private const val PREFS = "control_profiles"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_CURRENT = "current"

    fun load(context: Context): Pair<List<ControlProfile>, String?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PROFILES, null)
        // The current name is returned as stored, even when no loaded profile has that name.
        val current = prefs.getString(KEY_CURRENT, null)
        if (raw.isNullOrBlank()) {
            return Pair(mutableListOf(), current)
        }
        val list = mutableListOf<ControlProfile>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Elements that are not objects and entries with a blank name are skipped, and any
                // missing coordinate falls back to its own default.
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "")
                if (name.isBlank()) continue
                list.add(
                    ControlProfile(
                        name = name,
                        joystickX = obj.optDouble("jx", 0.1).toFloat(),
                        joystickY = obj.optDouble("jy", 0.8).toFloat(),
                        buttonAX = obj.optDouble("ax", 0.85).toFloat(),
                        buttonAY = obj.optDouble("ay", 0.75).toFloat(),
                        buttonBX = obj.optDouble("bx", 0.85).toFloat(),
                        buttonBY = obj.optDouble("by", 0.88).toFloat()
                    )
                )
            }
        } catch (_: Exception) {
            // Malformed data: keep whatever profiles were parsed so far
        }
        return Pair(list, current)
    }

    /**
     * currentName is stored as given and is not checked against the list.
     */
    fun save(context: Context, profiles: List<ControlProfile>, currentName: String) {
        val arr = JSONArray()
        profiles.forEach { profile ->
            arr.put(
                JSONObject().apply {
                    put("name", profile.name)
                    put("jx", profile.joystickX)
                    put("jy", profile.joystickY)
                    put("ax", profile.buttonAX)
                    put("ay", profile.buttonAY)
                    put("bx", profile.buttonBX)
                    put("by", profile.buttonBY)
                }
            )
        }
        // Both values go into one editor, so they are committed together; apply writes
        // asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROFILES, arr.toString())
            .putString(KEY_CURRENT, currentName)
            .apply()
    }
}
