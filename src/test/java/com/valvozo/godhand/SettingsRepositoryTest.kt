/*
 * Checks how SettingsRepository loads, clamps and stores values, using both its shared preferences
 * and the JSON mirror in filesDir. The tests write into either store directly, then build a new
 * repository and read its properties.
 */
package com.valvozo.godhand

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("godhand_settings", Context.MODE_PRIVATE)
    private val mirror = File(app.filesDir, "godhand_settings_sync.json")

    @Test
    fun mirrorFileWinsAndItsValuesTakeTheTypeTheirKeyNames() {
        // Preferences say true and the mirror says false, and the mirror's false must win.
        prefs.edit().putBoolean("left_stick_sticky", true).commit()
        // Values arrive as the wrong JSON types: 0 must become 0f and 1.0 the int 1, while "two",
        // not a number, leaves dodgeMode at 0.
        mirror.writeText("""{"audio_volume_master":0,"fps_idx_v7":1.0,"dodge_mode":"two","left_stick_sticky":false,"custom_texture_path":"/sdcard/Tex"}""")
        val settings = SettingsRepository(app)
        assertEquals(0f, settings.masterVolume)
        assertEquals(1, settings.fpsIdx)
        assertEquals(0, settings.dodgeMode)
        assertFalse(settings.leftStickSticky)
        assertEquals("/storage/emulated/0/Tex", settings.customTexturePath)
    }

    @Test
    fun changesAreClampedAndMirroredSoLostPreferencesComeBack() {
        val settings = SettingsRepository(app)
        settings.touchControlsOpacity = 0.02f
        settings.vibrationStrength = 250
        settings.activeSaveStateSlot = 0
        // Clearing preferences leaves only the mirror, so the new repository must rebuild the
        // clamped values from it: 0.02 to 0.1, 250 to 100, 0 to 1.
        prefs.edit().clear().commit()
        val restored = SettingsRepository(app)
        assertEquals(0.1f, restored.touchControlsOpacity)
        assertEquals(100, restored.vibrationStrength)
        assertEquals(1, restored.activeSaveStateSlot)
    }

    @Test
    fun hitboxOverridesReadBothKeyFormsAndSkipWhatDoesNotParse() {
        val settings = SettingsRepository(app)
        settings.saveHitboxOverride(3, 1, 7, 0.1f, 0.2f, 0.5f, 0.6f)
        prefs.edit()
            .putString("hitbox_override_4_2", "0.3,0.3,0.4,0.4")
            .putString("hitbox_override_5_0_1", "0.1,0.1,0.2")
            .putString("hitbox_override_x_0_1", "0.1,0.1,0.2,0.2")
            .commit()
        assertEquals(
            listOf(SettingsRepository.HitboxOverrideData(3, 1, 7, 0.1f, 0.2f, 0.5f, 0.6f),
                SettingsRepository.HitboxOverrideData(4, 0, 2, 0.3f, 0.3f, 0.4f, 0.4f)),
            settings.getAllHitboxOverrides().sortedBy { it.screenId })
        settings.clearHitboxOverrides()
        assertTrue(settings.getAllHitboxOverrides().isEmpty())
    }
}
