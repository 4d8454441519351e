/*
 * Keeps the emulator front end's settings in a private SharedPreferences store and mirrors the
 * whole store into a JSON file in the app's files directory. Construction loads that JSON back
 * into the preferences and picks each value's stored type from its key pattern. Every setter
 * commits one key and then rewrites the full JSON file, so the two copies move together. Typed
 * properties wrap each key with a default and a clamped range, and several of them write a
 * first-use default chosen from the CPU and device-tier checks in the companion object. Cheat
 * values are pushed to NativeBridge on demand, while button layouts and hitbox overrides are
 * stored as encoded strings.
 */
package com.valvozo.godhand

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.File
import org.json.JSONObject

/**
 * Creating an instance runs reload, which reads the sync file and commits synchronously, so
 * construction does file I/O on the calling thread.
 */
class SettingsRepository(context: Context) {
    /**
     * Primary store read by every property; the JSON file is only a mirror of it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("godhand_settings", Context.MODE_PRIVATE)
    /**
     * Holds one JSON object keyed by preference key; it is rewritten in full by saveAllToJsonFile
     * and read only by reload.
     */
    private val syncFile = File(context.filesDir, "godhand_settings_sync.json")

    init {
        // Values in the sync file overwrite matching preference keys before any property is read;
        // keys present only in preferences are left untouched.
        reload()
    }

    /**
     * Serialises every entry of prefs.all, whatever its type, into one JSON object and overwrites
     * the file; any failure is swallowed, so callers never see an error from mirroring.
     */
    fun saveAllToJsonFile() {
        try {
            val json = JSONObject()
            for ((k, v) in prefs.all) {
                json.put(k, v)
            }
            syncFile.writeText(json.toString())
        } catch (_: Throwable) {}
    }

    /**
     * JSON parsing returns Integer, Long or Double, never Float, and getFloat throws
     * ClassCastException on a value of another type; these keys are therefore forced back to Float
     * on reload.
     */
    private fun isFloatKey(k: String): Boolean {
        return k.startsWith("audio_volume") ||
               k == "touch_opacity" ||
               k == "touch_controls_opacity" ||
               k.startsWith("touch_pos_")
    }

    /**
     * Keys forced back to Int on reload: "res_idx_v5" matches the "_idx_v5" suffix and
     * "controller_mode" matches "_mode", so a JSON value of 2.0 for either is stored as 2.
     */
    private fun isIntKey(k: String): Boolean {
        return k.endsWith("_idx") ||
               k.endsWith("_idx_v2") ||
               k.endsWith("_idx_v3") ||
               k.endsWith("_idx_v4") ||
               k.endsWith("_idx_v5") ||
               k.endsWith("_idx_v6") ||
               k.endsWith("_idx_v7") ||
               k.endsWith("_mode") ||
               k.endsWith("_slot") ||
               k.endsWith("_multiplier") ||
               k.endsWith("_lock") ||
               k.endsWith("_costume") ||
               k == "cheat_speed_modifier" ||
               k == "cheat_gene_costume" ||
               k == "cheat_olivia_costume" ||
               k == "vibration_strength"
    }

    /**
     * getFloat throws when the key holds another type, so the fallback takes the raw value from
     * prefs.all and converts any Number: a stored Int 1 becomes 1.0f, while a String or Boolean
     * yields def.
     */
    private fun getSafeFloat(key: String, def: Float): Float {
        return try {
            prefs.getFloat(key, def)
        } catch (e: Exception) {
            try {
                val raw = prefs.all[key]
                (raw as? Number)?.toFloat() ?: def
            } catch (_: Throwable) { def }
        }
    }

    /**
     * Same fallback as getSafeFloat: a stored Float 2.7f is truncated to 2 by toInt, and a
     * non-number yields def.
     */
    private fun getSafeInt(key: String, def: Int): Int {
        return try {
            prefs.getInt(key, def)
        } catch (e: Exception) {
            try {
                val raw = prefs.all[key]
                (raw as? Number)?.toInt() ?: def
            } catch (_: Throwable) { def }
        }
    }

    fun reload() {
        try {
            if (syncFile.exists()) {
                val json = JSONObject(syncFile.readText())
                // Every value is staged in one editor and written by a single synchronous commit
                // at the end.
                val e = prefs.edit()
                val it = json.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // Values that match no branch below, such as JSON null or a nested object, are
                    // skipped and leave the existing preference as it is.
                    val v = json.get(k)
                    // Key patterns are checked before value types, the float pattern first. For
                    // example {"audio_volume": 1} arrives as Integer 1 and is stored as 1.0f; a
                    // non-numeric value becomes 1.0f for a float key and 0 for an int key.
                    if (isFloatKey(k)) {
                        e.putFloat(k, (v as? Number)?.toFloat() ?: 1.0f)
                    } else if (isIntKey(k)) {
                        e.putInt(k, (v as? Number)?.toInt() ?: 0)
                    } else if (v is Boolean) {
                        e.putBoolean(k, v)
                    } else if (v is Int) {
                        e.putInt(k, v)
                    } else if (v is Long) {
                        e.putLong(k, v)
                    } else if (v is Double) {
                        // Fractions parse as Double and preferences have no double type, so they
                        // are narrowed to Float.
                        e.putFloat(k, v.toFloat())
                    } else if (v is Float) {
                        e.putFloat(k, v)
                    } else if (v is String) {
                        e.putString(k, v)
                    }
                }
                // A malformed file throws while it is being parsed, before this point, so nothing
                // from it is applied.
                e.commit()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Each write helper commits synchronously before mirroring, so saveAllToJsonFile already sees
     * the new value in prefs.all; every single change rewrites the whole JSON file.
     */
    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
        saveAllToJsonFile()
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
        saveAllToJsonFile()
    }

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).commit()
        saveAllToJsonFile()
    }

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
        saveAllToJsonFile()
    }

    // Renderer: 0 = OpenGL ES, 1 = Vulkan, 2 = Software
    var rendererIdx: Int
        get() { 
            // A missing key is written at once rather than only defaulted, so the value also lands
            // in the sync file; stored values are clamped to 0..2 on read.
            if (!prefs.contains("renderer_idx_v4")) { putInt("renderer_idx_v4", 0); return 0 }
            return getSafeInt("renderer_idx_v4", 0).coerceIn(0, 2) 
        }
        set(value) { putInt("renderer_idx_v4", value.coerceIn(0, 2)) }

    // Resolution: default on first use is picked from the device tier
    var resolutionIdx: Int
        get() { 
            // The first read persists a tier-based default. Trace: a device passing the A53 check
            // is treated as tier 1 and gets index 1; otherwise NativeBridge tier 2 gives 2 and
            // tier 3 gives 3.
            if (!prefs.contains("res_idx_v5")) {
                val tier = if (isCortexA53OrPotato) 1 else deviceTier
                val res = when {
                    tier <= 1 -> 1 // 540p for Tier 1 (including true A53 potatoes)
                    tier == 2 -> 2 // 720p for Tier 2
                    else      -> 3 // 900p for Tier 3
                }
                putInt("res_idx_v5", res); return res
            }
            // The fallback 2 applies only when the stored value is not a number; the valid range
            // is 0..5, though only 1..3 are ever chosen as defaults.
            return getSafeInt("res_idx_v5", 2).coerceIn(0, 5) 
        }
        set(value) { putInt("res_idx_v5", value.coerceIn(0, 5)) }

    // Aspect Ratio: 0 = 4:3, 1 = 16:9, 2 = Original (default = Original)
    var aspectIdx: Int
        get() { 
            // The first read stores 2 so that the default is persisted and mirrored.
            if (!prefs.contains("aspect_idx_v3")) { putInt("aspect_idx_v3", 2); return 2 }
            return getSafeInt("aspect_idx_v3", 2).coerceIn(0, 2) 
        }
        set(value) { putInt("aspect_idx_v3", value.coerceIn(0, 2)) }

    // HUD Layout: 0 = Default (widescreen expansion), 1 = Original GX/PS2 Alignment
    var hudLayoutIdx: Int
        get() { return getSafeInt("hud_layout_idx", 0).coerceIn(0, 1) }
        set(value) { putInt("hud_layout_idx", value.coerceIn(0, 1)) }

    // FPS Cap: 0 = 30 FPS, 1 = 60 FPS
    // TIER 1 GUARD: default to 30 FPS on low-tier devices
    var fpsIdx: Int
        get() {
            // Trace: a device passing the A53 check counts as tier 1 and gets 0; deviceTier 2 or 3
            // gives 1.
            if (!prefs.contains("fps_idx_v7")) {
                val tier = if (isCortexA53OrPotato) 1 else deviceTier
                val defVal = if (tier > 1) 1 else 0
                putInt("fps_idx_v7", defVal); return defVal
            }
            return getSafeInt("fps_idx_v7", 0).coerceIn(0, 1) 
        }
        set(value) { putInt("fps_idx_v7", value.coerceIn(0, 1)) }

    // Frame Skip: 0 = Off (default), 1 = On
    var frameskipIdx: Int
        get() { 
            // There is no first-use write here; a missing key simply reads as 0.
            return getSafeInt("frameskip_idx_v3", 0).coerceIn(0, 1) 
        }
        set(value) { putInt("frameskip_idx_v3", value.coerceIn(0, 1)) }

    // Ultra Potato Mode (Emergency Low-End Tuning)
    var ultraPotatoMode: Boolean
        get() { return prefs.getBoolean("ultra_potato_enabled", false) }
        set(value) { putBoolean("ultra_potato_enabled", value) }

    // Audio Timer Scheduling: 0 = Low Latency, 1 = Balanced, 2 = Stable Timer
    var audioSchedulingIdx: Int
        get() { return getSafeInt("audio_scheduling_idx", 1).coerceIn(0, 2) }
        set(value) { putInt("audio_scheduling_idx", value.coerceIn(0, 2)) }

    // Audio Buffer Size: 0 = 512 (Low Latency), 1 = 768 (Balanced), 2 = 1024 (Stable)
    var audioBufferSizeIdx: Int
        get() { return getSafeInt("audio_buffer_size_idx", 1).coerceIn(0, 2) }
        set(value) { putInt("audio_buffer_size_idx", value.coerceIn(0, 2)) }

    /**
     * The "audio_volume" key and the master, bgm, sfx and voice keys below all match isFloatKey's
     * prefix, so they reload as Float; each is clamped to 0..1 on both write and read.
     */
    var audioVolume: Float
        get() { return getSafeFloat("audio_volume", 1.0f).coerceIn(0.0f, 1.0f) }
        set(value) { putFloat("audio_volume", value.coerceIn(0.0f, 1.0f)) }

    var masterVolume: Float
        get() { return getSafeFloat("audio_volume_master", 1.0f).coerceIn(0.0f, 1.0f) }
        set(value) { putFloat("audio_volume_master", value.coerceIn(0.0f, 1.0f)) }

    var bgmVolume: Float
        get() { return getSafeFloat("audio_volume_bgm", 1.0f).coerceIn(0.0f, 1.0f) }
        set(value) { putFloat("audio_volume_bgm", value.coerceIn(0.0f, 1.0f)) }

    var sfxVolume: Float
        get() { return getSafeFloat("audio_volume_sfx", 1.0f).coerceIn(0.0f, 1.0f) }
        set(value) { putFloat("audio_volume_sfx", value.coerceIn(0.0f, 1.0f)) }

    var voiceVolume: Float
        get() { return getSafeFloat("audio_volume_voice", 1.0f).coerceIn(0.0f, 1.0f) }
        set(value) { putFloat("audio_volume_voice", value.coerceIn(0.0f, 1.0f)) }

    var customTexturesEnabled: Boolean
        get() = prefs.getBoolean("custom_textures_enabled", false)
        set(value) = putBoolean("custom_textures_enabled", value)

    var customTexturePath: String
        get() {
            // The default folder is used when the key is missing or holds null.
            var path = prefs.getString("custom_texture_path", "/storage/emulated/0/Download/GodHand_Textures/SLUS-21503") ?: "/storage/emulated/0/Download/GodHand_Textures/SLUS-21503"
            // "/sdcard/" is 8 characters, so substring(8) keeps the rest: "/sdcard/Tex/A" becomes
            // "/storage/emulated/0/Tex/A". This runs on read too, so any stored value with that
            // prefix is also returned rewritten.
            if (path.startsWith("/sdcard/")) {
                path = "/storage/emulated/0/" + path.substring(8)
            }
            return path
        }
        set(value) { 
            // Normalised before storing, so values written through this setter never start with
            // "/sdcard/".
            var path = value
            if (path.startsWith("/sdcard/")) {
                path = "/storage/emulated/0/" + path.substring(8)
            }
            putString("custom_texture_path", path) 
        }

    var rouletteTimerDouble: Boolean
        get() { return prefs.getBoolean("roulette_timer_double", false) }
        set(value) { putBoolean("roulette_timer_double", value) }

    /**
     * Slots are numbered 1..5; 0 is clamped to 1 and 6 to 5.
     */
    var activeSaveStateSlot: Int
        get() { return getSafeInt("active_save_state_slot", 1).coerceIn(1, 5) }
        set(value) { putInt("active_save_state_slot", value.coerceIn(1, 5)) }

    // Controller Mode: 0 = SDL2 GameController, 1 = Legacy Raw (event mapping), 2 = Hybrid Mapped (advanced priority routines)
    var controllerMode: Int
        get() { return getSafeInt("controller_mode", 0).coerceIn(0, 2) }
        set(value) { putInt("controller_mode", value.coerceIn(0, 2)) }

    var autoHideTouchOnGamepad: Boolean
        get() = prefs.getBoolean("auto_hide_touch_gamepad", true)
        set(value) = putBoolean("auto_hide_touch_gamepad", value)

    var menuDirectTouchEnabled: Boolean
        get() = prefs.getBoolean("menu_direct_touch_enabled", true)
        set(value) = putBoolean("menu_direct_touch_enabled", value)

    var showMenuDebugBoxes: Boolean
        get() = prefs.getBoolean("show_menu_debug_boxes", false)
        set(value) = putBoolean("show_menu_debug_boxes", value)

    var leftStickSticky: Boolean
        get() = prefs.getBoolean("left_stick_sticky", true)
        set(value) = putBoolean("left_stick_sticky", value)

    var rightStickSticky: Boolean
        get() = prefs.getBoolean("right_stick_sticky", true)
        set(value) = putBoolean("right_stick_sticky", value)

    // Dodge Mode: 0 = Double-Tap physical direction, 1 = Evade gesture (Double-Tap 'Evade' button), 2 = Both enabled
    var dodgeMode: Int
        get() { return getSafeInt("dodge_mode", 0).coerceIn(0, 2) }
        set(value) { putInt("dodge_mode", value.coerceIn(0, 2)) }

    /**
     * Opacity never goes below 0.1, so the controls cannot be set fully transparent; the key is in
     * isFloatKey's list.
     */
    var touchControlsOpacity: Float
        get() { return getSafeFloat("touch_controls_opacity", 0.75f).coerceIn(0.1f, 1.0f) }
        set(value) { putFloat("touch_controls_opacity", value.coerceIn(0.1f, 1.0f)) }

    // FPS Overlay: 0=Off, 1=Basic, 2=Detailed (default Detailed)
    var fpsOverlayMode: Int
        get() = getSafeInt("fps_overlay_mode", 2).coerceIn(0, 2)
        set(value) = putInt("fps_overlay_mode", value.coerceIn(0, 2))

    // Performance spike logging (default off)
    var perfSpikeLoggingEnabled: Boolean
        get() = prefs.getBoolean("perf_spike_logging", false)
        set(value) = putBoolean("perf_spike_logging", value)

    // Vibration settings
    var vibrationEnabled: Boolean
        get() = prefs.getBoolean("vibration_enabled", true)
        set(value) = putBoolean("vibration_enabled", value)

    var touchVibrationEnabled: Boolean
        get() = prefs.getBoolean("touch_vibration_enabled", true)
        set(value) = putBoolean("touch_vibration_enabled", value)

    var inGameVibrationEnabled: Boolean
        get() = prefs.getBoolean("ingame_vibration_enabled", true)
        set(value) = putBoolean("ingame_vibration_enabled", value)

    /** Vibration strength from 10 to 100. */
    var vibrationStrength: Int
        get() = getSafeInt("vibration_strength", 60).coerceIn(10, 100)
        set(value) = putInt("vibration_strength", value.coerceIn(10, 100))

    // =====================================================================
    // Cheats settings
    // =====================================================================

    var cheatInfiniteHealth: Boolean get() = prefs.getBoolean("cheat_inf_health", false); set(v) = putBoolean("cheat_inf_health", v)
    var cheatInvincibility: Boolean get() = prefs.getBoolean("cheat_invincibility", false); set(v) = putBoolean("cheat_invincibility", v)
    var cheatMaxHealthCapacity: Boolean get() = prefs.getBoolean("cheat_max_hp_cap", false); set(v) = putBoolean("cheat_max_hp_cap", v)
    var cheatInfiniteGold: Boolean get() = prefs.getBoolean("cheat_inf_gold", false); set(v) = putBoolean("cheat_inf_gold", v)
    var cheatInfiniteOrbs: Boolean get() = prefs.getBoolean("cheat_inf_orbs", false); set(v) = putBoolean("cheat_inf_orbs", v)
    var cheatMaxRouletteOrbs: Boolean get() = prefs.getBoolean("cheat_max_roulette_orbs", false); set(v) = putBoolean("cheat_max_roulette_orbs", v)
    var cheatInfiniteTension: Boolean get() = prefs.getBoolean("cheat_inf_tension", false); set(v) = putBoolean("cheat_inf_tension", v)
    var cheatMaxTension: Boolean get() = prefs.getBoolean("cheat_max_tension", false); set(v) = putBoolean("cheat_max_tension", v)
    var cheatDoubleGodHand: Boolean get() = prefs.getBoolean("cheat_double_god_hand", false); set(v) = putBoolean("cheat_double_god_hand", v)
    var cheatAllTechniques: Boolean get() = prefs.getBoolean("cheat_all_techniques", false); set(v) = putBoolean("cheat_all_techniques", v)
    var cheatAlwaysRun: Boolean get() = prefs.getBoolean("cheat_always_run", false); set(v) = putBoolean("cheat_always_run", v)
    /**
     * Int cheats are clamped on both write and read, so a stored 9 reads as 2.
     */
    var cheatDamageMultiplier: Int get() = getSafeInt("cheat_damage_multiplier", 0).coerceIn(0, 2); set(v) = putInt("cheat_damage_multiplier", v.coerceIn(0, 2))
    var cheatFreezeRoulette: Boolean get() = prefs.getBoolean("cheat_freeze_roulette", false); set(v) = putBoolean("cheat_freeze_roulette", v)
    var cheatDifficultyLock: Int get() = getSafeInt("cheat_difficulty_lock", 0).coerceIn(0, 2); set(v) = putInt("cheat_difficulty_lock", v.coerceIn(0, 2))
    /**
     * Stored beside the cheats but not sent by syncCheatsToNative.
     */
    var hasSeenCheatsWarning: Boolean get() = prefs.getBoolean("has_seen_cheats_warning", false); set(v) = putBoolean("has_seen_cheats_warning", v)
    /**
     * Accepts 0..3; a stored 7 reads back as 3.
     */
    var cheatGeneCostume: Int get() = getSafeInt("cheat_gene_costume", 0).coerceIn(0, 3); set(v) = putInt("cheat_gene_costume", v.coerceIn(0, 3))
    var cheatOliviaCostume: Int get() = getSafeInt("cheat_olivia_costume", 0).coerceIn(0, 1); set(v) = putInt("cheat_olivia_costume", v.coerceIn(0, 1))
    var cheatCasinoTickets: Boolean get() = prefs.getBoolean("cheat_casino_tickets", false); set(v) = putBoolean("cheat_casino_tickets", v)
    var cheatCasinoAlwaysWin: Boolean get() = prefs.getBoolean("cheat_casino_always_win", false); set(v) = putBoolean("cheat_casino_always_win", v)
    var cheatUnlockJukebox: Boolean get() = prefs.getBoolean("cheat_unlock_jukebox", false); set(v) = putBoolean("cheat_unlock_jukebox", v)
    var cheatUncensorPatch: Boolean get() = prefs.getBoolean("cheat_uncensor_patch", false); set(v) = putBoolean("cheat_uncensor_patch", v)

    /**
     * Sends each cheat value to the native side under its name without the "cheat_" prefix,
     * reading through the getters so ints arrive already clamped. The calls run in the listed
     * order. Catching Throwable also covers Errors such as UnsatisfiedLinkError, and a throw from
     * any call skips the remaining ones and is discarded.
     */
    fun syncCheatsToNative() {
        try {
            NativeBridge.setCheatBool("inf_health", cheatInfiniteHealth)
            NativeBridge.setCheatBool("invincibility", cheatInvincibility)
            NativeBridge.setCheatBool("max_hp_cap", cheatMaxHealthCapacity)
            NativeBridge.setCheatBool("inf_gold", cheatInfiniteGold)
            NativeBridge.setCheatBool("inf_orbs", cheatInfiniteOrbs)
            NativeBridge.setCheatBool("max_roulette_orbs", cheatMaxRouletteOrbs)
            NativeBridge.setCheatBool("inf_tension", cheatInfiniteTension)
            NativeBridge.setCheatBool("max_tension", cheatMaxTension)
            NativeBridge.setCheatBool("double_god_hand", cheatDoubleGodHand)
            NativeBridge.setCheatBool("all_techniques", cheatAllTechniques)
            NativeBridge.setCheatBool("always_run", cheatAlwaysRun)
            NativeBridge.setCheatInt("damage_multiplier", cheatDamageMultiplier)
            NativeBridge.setCheatBool("freeze_roulette", cheatFreezeRoulette)
            NativeBridge.setCheatInt("difficulty_lock", cheatDifficultyLock)
            NativeBridge.setCheatInt("gene_costume", cheatGeneCostume)
            NativeBridge.setCheatInt("olivia_costume", cheatOliviaCostume)
            NativeBridge.setCheatBool("casino_tickets", cheatCasinoTickets)
            NativeBridge.setCheatBool("casino_always_win", cheatCasinoAlwaysWin)
            NativeBridge.setCheatBool("unlock_jukebox", cheatUnlockJukebox)
            NativeBridge.setCheatBool("uncensor_patch", cheatUncensorPatch)
        } catch (_: Throwable) {}
    }

    // =====================================================================
    // Custom touch controls layout customizer
    // =====================================================================

    data class ButtonLayout(val normX: Float, val normY: Float, val scale: Float)

    /**
     * Expects a JSON object shaped like {"name": {"x": .., "y": .., "s": ..}}; a missing field
     * defaults to x 0, y 0 or scale 1, and no stored layout gives an empty map.
     */
    fun getCustomButtonLayout(): Map<String, ButtonLayout> {
        val jsonStr = prefs.getString("custom_btn_layout", null) ?: return emptyMap()
        val map = mutableMapOf<String, ButtonLayout>()
        try {
            val obj = JSONObject(jsonStr)
            val iter = obj.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // getJSONObject throws if an entry is not an object; the catch then ends the loop,
                // but entries parsed before it stay in the returned map.
                val b = obj.getJSONObject(key)
                map[key] = ButtonLayout(
                    normX = b.optDouble("x", 0.0).toFloat(),
                    normY = b.optDouble("y", 0.0).toFloat(),
                    scale = b.optDouble("s", 1.0).toFloat()
                )
            }
        } catch (_: Throwable) {}
        return map
    }

    /**
     * Writes the format getCustomButtonLayout reads, with the short keys x, y and s; going through
     * putString also mirrors it. An empty map stores "{}", which reads back as an empty layout.
     */
    fun saveCustomButtonLayout(layout: Map<String, ButtonLayout>) {
        val obj = JSONObject()
        layout.forEach { (name, btn) ->
            val b = JSONObject()
            b.put("x", btn.normX)
            b.put("y", btn.normY)
            b.put("s", btn.scale)
            obj.put(name, b)
        }
        putString("custom_btn_layout", obj.toString())
    }

    /**
     * After removal getCustomButtonLayout returns an empty map, and the mirror is rewritten
     * without the key, so a later reload does not bring the layout back.
     */
    fun resetCustomButtonLayout() {
        prefs.edit().remove("custom_btn_layout").commit()
        saveAllToJsonFile()
    }

    // =====================================================================
    // Hitbox Debug & Override Settings
    // =====================================================================

    data class HitboxOverrideData(
        val screenId: Int,
        val subState: Int,
        val buttonId: Int,
        val x0: Float,
        val y0: Float,
        val x1: Float,
        val y1: Float
    )

    /**
     * Encodes one override as the key "hitbox_override_<screen>_<subState>_<button>" with the
     * value "x0,y0,x1,y1". For example (3, 0, 7, 0.1, 0.2, 0.5, 0.6) gives "hitbox_override_3_0_7"
     * = "0.1,0.2,0.5,0.6"; saving the same ids again replaces the rectangle.
     */
    fun saveHitboxOverride(screenId: Int, subState: Int, buttonId: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        /**
         * apply updates the in-memory map at once and writes to disk in the background, so the
         * mirror call that follows already includes the new entry.
         */
        prefs.edit().putString("hitbox_override_${screenId}_${subState}_${buttonId}", "$x0,$y0,$x1,$y1").apply()
        saveAllToJsonFile()
    }

    fun removeHitboxOverride(screenId: Int, subState: Int, buttonId: Int) {
        prefs.edit().remove("hitbox_override_${screenId}_${subState}_${buttonId}").apply()
        saveAllToJsonFile()
    }

    /**
     * Collects every key with the override prefix from a snapshot of prefs.all and removes them
     * all in one editor.
     */
    fun clearHitboxOverrides() {
        val editor = prefs.edit()
        prefs.all.keys.forEach { key ->
            if (key.startsWith("hitbox_override_")) {
                editor.remove(key)
            }
        }
        editor.apply()
        saveAllToJsonFile()
    }

    /**
     * Rebuilds records from each prefixed String entry; an entry with a bad key shape or value is
     * skipped instead of failing the whole list. The order follows the map that prefs.all returns,
     * which is not sorted.
     */
    fun getAllHitboxOverrides(): List<HitboxOverrideData> {
        val list = mutableListOf<HitboxOverrideData>()
        val all = prefs.all
        for ((key, value) in all) {
            if (key.startsWith("hitbox_override_") && value is String) {
                // "-" is not a separator, so a negative id stays whole: "hitbox_override_-1_0_2"
                // splits into ["-1", "0", "2"].
                val parts = key.removePrefix("hitbox_override_").split("_")
                // Keys are either screen_button (subState 0) or screen_subState_button
                val (scr, sub, btn) = when (parts.size) {
                    // A two-part key such as "4_9" reads as screen 4, subState 0, button 9.
                    2 -> {
                        val s = parts[0].toIntOrNull() ?: continue
                        val b = parts[1].toIntOrNull() ?: continue
                        Triple(s, 0, b)
                    }
                    3 -> {
                        val s = parts[0].toIntOrNull() ?: continue
                        val sb = parts[1].toIntOrNull() ?: continue
                        val b = parts[2].toIntOrNull() ?: continue
                        Triple(s, sb, b)
                    }
                    else -> continue
                }
                // The value must split into exactly four parsable floats; "0.1,0.2,0.5" is
                // skipped.
                val dataParts = value.split(",")
                if (dataParts.size == 4) {
                    val x0 = dataParts[0].toFloatOrNull() ?: continue
                    val y0 = dataParts[1].toFloatOrNull() ?: continue
                    val x1 = dataParts[2].toFloatOrNull() ?: continue
                    val y1 = dataParts[3].toFloatOrNull() ?: continue
                    list.add(HitboxOverrideData(scr, sub, btn, x0, y0, x1, y1))
                }
            }
        }
        return list
    }

    // =====================================================================
    // Device capability detection (Low-Tier vs High-Tier)
    // =====================================================================
    companion object {
        /**
         * Evaluated once per process. The check reads the "CPU part" lines of cpuinfo, and an
         * unreadable cpuinfo counts as not low-end.
         */
        val isCortexA53OrPotato: Boolean by lazy {
            try {
                val cpuInfo = File("/proc/cpuinfo").readText()
                // Every core is a Cortex-A53 (0xd03), Cortex-A35 (0xd04) or Cortex-A55 (0xd05), or an MT6765 board;
                // big.LITTLE phones whose small cores are of these kinds don't count
                val parts = Regex("CPU part\\s*:\\s*(\\w+)").findAll(cpuInfo).map { it.groupValues[1] }.toList()
                // Trace: four "CPU part" lines that are all in the listed set give true; a list
                // containing any other value gives false unless the hardware or board name
                // contains mt6765, and no "CPU part" lines at all also leaves only the name check.
                val hasA53 = (parts.isNotEmpty() && parts.all { it == "0xd03" || it == "0xd04" || it == "0xd05" }) ||
                             Build.HARDWARE.contains("mt6765", ignoreCase = true) ||
                             Build.BOARD.contains("mt6765", ignoreCase = true)
                hasA53
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Computed once per process; an out-of-range native value is clamped, so 5 becomes 3 and 0
         * becomes 1.
         */
        val deviceTier: Int by lazy {
            try {
                NativeBridge.getDeviceTier().coerceIn(1, 3)
            } catch (_: Throwable) {
                // When the native call throws, including an Error, the CPU check decides: 1 for
                // the listed cores, otherwise 2.
                if (isCortexA53OrPotato) 1 else 2
            }
        }
    }
}
