package com.braritec.asrkb.store

import android.content.Context
import android.content.SharedPreferences
import asr.Provider
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The app's settings, kept in SharedPreferences. Setters write at once; [save] flushes them to
 * disk. Every server address is a setting whose default is the host that the code names.
 */
class AsrSettings(context: Context) {

    /**
     * MODE_PRIVATE keeps the file to this app; every instance shares the same preferences.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * A stored null and a missing key both give def.
     */
    private fun str(key: String, def: String = "") = sp.getString(key, def) ?: def
    /**
     * apply() updates memory at once and writes to disk in the background; a failed disk write is
     * not reported.
     */
    private fun put(key: String, value: String) = sp.edit().putString(key, value).apply()
    private fun put(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    /**
     * Reading a key with a getter of another type than it was written with throws
     * ClassCastException, so each key must keep one type.
     */
    private fun put(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    private fun put(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    private fun put(key: String, value: Float) = sp.edit().putFloat(key, value).apply()

    fun save() {
        // commit() blocks the calling thread until its disk write ends.
        sp.edit().commit()
    }

    /** Emits at once and after every change of a setting, while collected. */
    fun changes(): Flow<Unit> = callbackFlow {
        // Any key change, including keys this class does not name, sends Unit; trySend never
        // blocks the listener, and a full buffer only drops a redundant Unit.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        // SharedPreferences holds listeners weakly; the awaitClose block keeps this one referenced
        // while collected.
        sp.registerOnSharedPreferenceChangeListener(listener)
        // The first emission lets a collector read the current values without waiting for a
        // change.
        trySend(Unit)
        awaitClose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // ---- server addresses ----
    var serverBaseUrl: String
        get() = str("server_base_url", DEFAULT_SERVER)
        set(v) = put("server_base_url", v)

    /**
     * These fall back to DEFAULT_SERVER, not to serverBaseUrl, so changing the API server alone
     * leaves them at the default.
     */
    fun modesBaseUrl(): String = str("modes_base_url", DEFAULT_SERVER)
    fun healthBaseUrl(): String = str("health_base_url", DEFAULT_SERVER)
    fun videoUploadBaseUrl(): String = str("video_upload_base_url", DEFAULT_SERVER)
    /** The live ASR WebSocket (GeminiLiveServerAsr): the API server over ws(s), path /v2/live. */
    fun liveAsrUrl(): String = str("live_asr_url", serverBaseUrl.replaceFirst("http", "ws") + "/v2/live")
    /**
     * The default already holds the full path; callers add only a query.
     */
    fun logUploadUrl(): String = str("log_upload_url", "$DEFAULT_SERVER/api/client-log")
    /** The update file host; the code names none, so it is the API server unless set. */
    fun updateBaseUrl(): String = str("update_base_url", serverBaseUrl)

    /** The app's language as a BCP 47 tag; empty means the system's. */
    val appLocale: String
        get() = str("app_locale")

    // ---- keyboard ----
    var language: String
        get() = str("language", "ru")
        set(v) = put("language", v)

    // ---- recognition ----
    var provider: Provider
        get() = Provider.values().firstOrNull { it.id == str("provider") } ?: Provider.Gemini
        set(v) = put("provider", v.id)

    var apiKey: String
        get() = str("api_key")
        set(v) = put("api_key", v)

    var isServerEnabled: Boolean
        get() = sp.getBoolean("server_enabled", false)
        set(v) = put("server_enabled", v)

    var isLivePolish: Boolean
        get() = sp.getBoolean("live_polish", false)
        set(v) = put("live_polish", v)

    var isThinkingDisabled: Boolean
        get() = sp.getBoolean("thinking_disabled", false)
        set(v) = put("thinking_disabled", v)

    // ---- speech presets ----
    /** The presets as a JSON list of SpeechPreset. */
    var speechPresets: String
        get() = str("speech_presets", "[]")
        set(v) = put("speech_presets", v)

    var selectedPresetId: String
        get() = str("selected_preset_id")
        set(v) = put("selected_preset_id", v)

    // ---- notifications and floating button ----
    var isLastResultNotifEnabled: Boolean
        get() = sp.getBoolean("last_result_notif", true)
        set(v) = put("last_result_notif", v)

    var isFloatingImeHintsEnabled: Boolean
        get() = sp.getBoolean("floating_ime_hints", true)
        set(v) = put("floating_ime_hints", v)

    /** 1 = left, 2 = right. */
    var kbToggleDockSide: Int
        get() = sp.getInt("kb_toggle_dock_side", 2)
        set(v) = put("kb_toggle_dock_side", v)

    /** -1 means not set. */
    var kbToggleYFraction: Float
        get() = sp.getFloat("kb_toggle_y_fraction", -1f)
        set(v) = put("kb_toggle_y_fraction", v)

    /** 0 = top, 1 = bottom. */
    var kbToggleDockEdge: Int
        get() = sp.getInt("kb_toggle_dock_edge", 0)
        set(v) = put("kb_toggle_dock_edge", v)

    var kbToggleDockPositionDp: Int
        get() = sp.getInt("kb_toggle_dock_position_dp", 200)
        set(v) = put("kb_toggle_dock_position_dp", v)

    /** "Don't show again" ticked in the explanation dialog stored under [key] (ExplainedSwitchDialog). */
    fun isExplained(key: String): Boolean = sp.getBoolean(key, false)
    /**
     * Only sets true; nothing in this class clears the flag again.
     */
    fun setExplained(key: String) = put(key, true)

    // ---- floating button settings screen ----
    var isFloatingAsrEnabled: Boolean
        get() = sp.getBoolean("floating_asr", false)
        set(v) = put("floating_asr", v)

    var isFloatingOnlyWhenImeVisible: Boolean
        get() = sp.getBoolean("floating_only_when_ime_visible", false)
        set(v) = put("floating_only_when_ime_visible", v)

    var isFloatingDirectDrag: Boolean
        get() = sp.getBoolean("floating_direct_drag", false)
        set(v) = put("floating_direct_drag", v)

    /** 0.2 to 1. */
    var floatingAlpha: Float
        get() = sp.getFloat("floating_alpha", 1f)
        set(v) = put("floating_alpha", v)

    /** 32 to 96. */
    var floatingSizeDp: Int
        get() = sp.getInt("floating_size_dp", 48)
        set(v) = put("floating_size_dp", v)

    var isFloatingWriteCompat: Boolean
        get() = sp.getBoolean("floating_write_compat", false)
        set(v) = put("floating_write_compat", v)

    var isFloatingWritePaste: Boolean
        get() = sp.getBoolean("floating_write_paste", false)
        set(v) = put("floating_write_paste", v)

    // ---- app update ----
    var pendingApkPath: String
        get() = str("pending_apk_path")
        set(v) = put("pending_apk_path", v)

    var pendingApkVersionName: String
        get() = str("pending_apk_version_name")
        set(v) = put("pending_apk_version_name", v)

    var pendingApkConsumed: Boolean
        get() = sp.getBoolean("pending_apk_consumed", false)
        set(v) = put("pending_apk_consumed", v)

    /** Detailed insert logging (AsrKeyboardService.isVerboseLogging). */
    var verboseLogging: Boolean
        get() = sp.getBoolean("verbose_logging", false)
        set(v) = put("verbose_logging", v)

    // ---- transcription modes ----
    var modesRaw: String
        get() = str("modes_raw")
        set(v) = put("modes_raw", v)

    var modesLang: String
        get() = str("modes_lang")
        set(v) = put("modes_lang", v)

    var modeSpeed: String
        get() = str("mode_speed", "fast")
        set(v) = put("mode_speed", v)

    var economyMode: Boolean
        get() = sp.getBoolean("economy_mode", false)
        set(v) = put("economy_mode", v)

    var modeProfile: String
        get() = str("mode_profile")
        set(v) = put("mode_profile", v)

    /**
     * Tells a stored empty profile apart from none, since modeProfile returns empty for both.
     */
    fun hasModeProfile(): Boolean = sp.contains("mode_profile")
    /**
     * Removing the key makes hasModeProfile false, which storing an empty string would not.
     */
    fun clearModeProfile() = sp.edit().remove("mode_profile").apply()

    var isAutoSelect: Boolean
        get() = sp.getBoolean("auto_select", true)
        set(v) = put("auto_select", v)

    /** The polish level the user picked; empty means the mode's default. */
    var levelId: String
        get() = str("level_id")
        set(v) = put("level_id", v)

    /**
     * Removing the key restores the empty default, which means the mode's default level.
     */
    fun clearLevelOverride() = sp.edit().remove("level_id").apply()

    // ---- account ----
    var accessToken: String
        get() = str("access_token")
        set(v) = put("access_token", v)

    var refreshToken: String
        get() = str("refresh_token")
        set(v) = put("refresh_token", v)

    /** Seconds since the epoch. */
    var expiresAt: Long
        get() = sp.getLong("expires_at", 0L)
        set(v) = put("expires_at", v)

    var email: String
        get() = str("email")
        set(v) = put("email", v)

    var tier: String
        get() = str("tier")
        set(v) = put("tier", v)

    /**
     * Only the access token counts; a past expiresAt still reads as connected.
     */
    val isConnected: Boolean
        get() = accessToken.isNotBlank()

    /** Made once and kept. */
    val deviceId: String
        get() = sp.getString("device_id", null) ?: UUID.randomUUID().toString().also { put("device_id", it) }

    companion object {
        /**
         * Renaming the file leaves every stored setting behind.
         */
        private const val FILE_NAME = "asr_settings"
        const val DEFAULT_SERVER = "https://api.example"

        /** The polish levels that the modes catalog may name. */
        val levelIds: Set<String> = setOf("said", "clean", "refined")
    }
}
