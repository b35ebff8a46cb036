/*
 * Reads the device's SDK level, manufacturer and model, and caches them as a CompatibilityProfile.
 * It also applies fixed WebView settings, turning on Safe Browsing only on API 26 and above.
 */
package com.tallalio.app.util

import android.os.Build
import android.util.Log

/**
 * 根据设备状态在运行时调整 WebView 行为的兼容性层。
 */
object CompatibilityManager {

    @Volatile
    private var cachedProfile: CompatibilityProfile? = null

    /**
     * Concurrent first reads may each run init; every run produces the same values.
     */
    val profile: CompatibilityProfile get() = cachedProfile ?: init()

    /** 初始化并返回兼容性配置。 */
    fun init(): CompatibilityProfile {
        val sdkInt = Build.VERSION.SDK_INT
        val manufacturer = Build.MANUFACTURER?.trim() ?: "unknown"
        val model = Build.MODEL?.trim() ?: "unknown"

        // Devices below API 26 are marked legacy.
        val legacyDevice = sdkInt < Build.VERSION_CODES.O // < Android 8

        val result = CompatibilityProfile(
            sdkInt = sdkInt,
            manufacturer = manufacturer,
            model = model,
            legacyMode = legacyDevice
        )
        cachedProfile = result

        Log.i("Compat", "Device=$manufacturer $model sdk=$sdkInt legacy=$legacyDevice")
        return result
    }

    /**
     * 根据设备状态配置 WebView 设置。
     */
    fun applyWebViewSettings(settings: android.webkit.WebSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26+ 安全设置
            settings.setSafeBrowsingEnabled(true)
        }
        // Compatibility mode lets WebView decide which mixed content to allow.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
    }

}
