/*
 * Checks HapticController's game rumble against Robolectric's shadow vibrator. With all vibration
 * on at 60 percent strength, the rumble value 0xFF01 must give a 27 ms vibration, and switching
 * in-game vibration off through updateConfig must cancel it. Each check waits on
 * Screen.hapticsIdle first.
 */
package com.valvozo.godhand

import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

    @Test
    fun gameRumbleLengthFollowsMotorsAndStrengthAndStopsWhenInGameVibrationIsOff() {
        val haptics = HapticController(app)
        haptics.updateConfig(master = true, touch = true, inGame = true, strengthPercent = 60)
        haptics.updateGameRumble(0xFF01)
        Screen.hapticsIdle()
        assertEquals(27L, vibrator.milliseconds)

        haptics.updateConfig(master = true, touch = true, inGame = false, strengthPercent = 60)
        Screen.hapticsIdle()
        assertTrue(vibrator.isCancelled)
        haptics.release()
    }
}
