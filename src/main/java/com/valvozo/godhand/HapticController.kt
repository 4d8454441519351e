/*
 * Plays short touch taps and continuous game rumble on the device vibrator, with every vibrator
 * call made on a background HandlerThread. Public methods run on the caller's thread: they check
 * the volatile settings, then post messages to HapticHandler. On the worker thread, HapticHandler
 * turns each packed motor value into an amplitude, or into a duration when amplitude control is
 * absent. It also reposts a keepalive every 85 ms so rumble lasts as long as the motors stay
 * nonzero. Both threads share gameRumbleActiveUntilMs, and touch taps are dropped until it passes.
 * After release, every method returns early.
 */
package com.valvozo.godhand

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

class HapticController(context: Context) {

    /**
     * On API 31+ the VibratorManager default vibrator is preferred, with the Vibrator service as
     * fallback. Any exception yields null, which makes isSupported false and turns the whole class
     * into a no-op.
     */
    private val vibrator: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                ?: context.getSystemService(Vibrator::class.java)
        } else context.getSystemService(Vibrator::class.java)
    } catch (_: Throwable) { null }

    val isSupported: Boolean = vibrator?.let {
        try { it.hasVibrator() } catch (_: Throwable) { false }
    } ?: false

    /**
     * Decides, in both handlers, whether game and touch effects vary amplitude or instead vary
     * duration at DEFAULT_AMPLITUDE.
     */
    private val hasAmplitudeControl: Boolean = isSupported && vibrator?.let {
        try { it.hasAmplitudeControl() } catch (_: Throwable) { false }
    } ?: false

    /**
     * Held as Any? and cast back in issueEffect; null below API 33.
     */
    private val vibrationAttributes: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_MEDIA)
                .build()
        } else null

    /**
     * Only used by the pre-API-33 vibrate overload in issueEffect.
     */
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * These are written by updateConfig on the caller's thread and read by the worker, hence
     * volatile.
     */
    @Volatile private var masterEnabled : Boolean = true
    @Volatile private var touchEnabled  : Boolean = true
    @Volatile private var inGameEnabled : Boolean = true

    /**
     * Kept within 10..100 by updateConfig; it scales every touch and game amplitude or duration.
     */
    @Volatile private var strengthPct: Int = 60

    /**
     * Uptime in ms until which a game pulse counts as playing; 0 means none.
     */
    @Volatile private var gameRumbleActiveUntilMs = 0L

    private companion object {
        const val MSG_TOUCH_TAP    = 1
        const val MSG_GAME_RUMBLE  = 2
        const val MSG_CANCEL_GAME  = 3
        const val MSG_CANCEL_ALL   = 4
        const val MSG_KEEPALIVE    = 5

        /**
         * Amplitudes use the 1..255 scale of VibrationEffect.createOneShot.
         */
        const val MIN_TOUCH_AMP = 8
        const val MAX_TOUCH_AMP = 32
        const val TOUCH_COOLDOWN_MS = 18L
        const val MIN_GAME_AMP = 10
        const val MAX_GAME_AMP = 96

        /**
         * Each 120 ms pulse is reissued by a keepalive 85 ms later, so consecutive pulses overlap
         * by 35 ms and the rumble never gaps.
         */
        const val GAME_PULSE_LEN_MS = 120L
        const val GAME_KEEPALIVE_MS = 85L
        const val GAME_THROTTLE_MS  = 45L
    }

    /**
     * Set only by release; handleMessage and every public entry point check it.
     */
    private val released = AtomicBoolean(false)
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null
    /**
     * Read and written only by triggerTouchTap on the caller's thread.
     */
    private var lastTouchTapUiMs = 0L

    /**
     * When vibration is unsupported, workerHandler stays null and every posting method returns
     * early.
     */
    init {
        if (isSupported) {
            val thread = HandlerThread("GodHandHaptics", Process.THREAD_PRIORITY_BACKGROUND)
            thread.start()
            workerThread = thread
            workerHandler = HapticHandler(thread.looper)
        }
    }

    /**
     * wasActive is captured before the fields change, so rumble is cancelled only on a switch from
     * enabled to disabled. Strength 150 becomes 100, and 5 becomes 10.
     */
    fun updateConfig(master: Boolean, touch: Boolean, inGame: Boolean, strengthPercent: Int) {
        val wasActive = masterEnabled && inGameEnabled
        masterEnabled  = master
        touchEnabled   = touch
        inGameEnabled  = inGame
        strengthPct    = strengthPercent.coerceIn(10, 100)
        if ((!master || !inGame) && wasActive) cancelGameRumble()
    }

    fun triggerTouchTap() {
        if (!isSupported || !masterEnabled || !touchEnabled || released.get()) return
        val now = SystemClock.uptimeMillis()
        // With an 18 ms cooldown, a tap at 100 ms drops a second one at 110 ms but lets one at 118
        // ms through.
        if (now - lastTouchTapUiMs < TOUCH_COOLDOWN_MS) return
        if (now < gameRumbleActiveUntilMs) return
        lastTouchTapUiMs = now
        workerHandler?.sendEmptyMessage(MSG_TOUCH_TAP)
    }

    fun updateGameRumble(packedMotors: Int) {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        // Removing queued rumble messages before posting means only the newest motor value is
        // handled.
        if (!masterEnabled || !inGameEnabled || packedMotors == 0) {
            h.removeMessages(MSG_GAME_RUMBLE)
            h.sendEmptyMessage(MSG_CANCEL_GAME)
            return
        }
        h.removeMessages(MSG_GAME_RUMBLE)
        h.obtainMessage(MSG_GAME_RUMBLE, packedMotors, 0).sendToTarget()
    }

    /**
     * Clearing gameRumbleActiveUntilMs here lets touch taps resume at once, before the worker
     * resets its own state.
     */
    fun cancelGameRumble() {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        h.removeMessages(MSG_GAME_RUMBLE)
        h.removeMessages(MSG_KEEPALIVE)
        gameRumbleActiveUntilMs = 0L
        h.sendEmptyMessage(MSG_CANCEL_GAME)
    }

    /**
     * Drops every queued message, pending taps included. MSG_CANCEL_ALL forces vibrator.cancel
     * even when no game level is recorded.
     */
    fun cancelAll() {
        if (!isSupported || released.get()) return
        val h = workerHandler ?: return
        h.removeCallbacksAndMessages(null)
        gameRumbleActiveUntilMs = 0L
        h.sendEmptyMessage(MSG_CANCEL_ALL)
    }

    /**
     * compareAndSet lets only the first call run. Anything the looper still delivers is ignored,
     * because released is already true.
     */
    fun release() {
        if (!released.compareAndSet(false, true)) return
        val h = workerHandler
        workerHandler = null
        gameRumbleActiveUntilMs = 0L
        h?.removeCallbacksAndMessages(null)
        try { if (isSupported) vibrator?.cancel() } catch (_: Throwable) {}
        try { workerThread?.quitSafely() } catch (_: Throwable) {}
        workerThread = null
    }

    /**
     * Exceptions from the vibrator are swallowed, so a failed effect is simply skipped.
     */
    private fun issueEffect(effect: VibrationEffect) {
        val v = vibrator ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val attrs = vibrationAttributes as? VibrationAttributes
                if (attrs != null) v.vibrate(effect, attrs) else v.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(effect, audioAttributes)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Its fields are touched only on the worker thread, so they are not volatile.
     */
    private inner class HapticHandler(looper: Looper) : Handler(looper) {

        /**
         * The last nonzero packed value, which each keepalive replays.
         */
        private var currentMotors = 0

        /**
         * The last amplitude issued, or the last duration in fallback mode. 0 means nothing is
         * playing, which forces the next update to issue immediately.
         */
        private var activeLevel = 0

        private var lastGameIpcMs = 0L

        override fun handleMessage(msg: Message) {
            if (released.get()) return
            when (msg.what) {
                MSG_TOUCH_TAP    -> handleTouchTap()
                MSG_GAME_RUMBLE  -> handleGameRumble(msg.arg1)
                MSG_CANCEL_GAME  -> handleCancelGame()
                MSG_CANCEL_ALL   -> handleCancelGame(force = true)
                MSG_KEEPALIVE    -> handleKeepalive()
            }
        }

        private fun handleTouchTap() {
            // The flags are checked again because they may change between posting and delivery. At
            // 60% strength the amplitude is 8+24×0.6=22.4, rounded to 22; without amplitude
            // control the duration is 9+3=12 ms.
            if (!masterEnabled || !touchEnabled) return
            if (SystemClock.uptimeMillis() < gameRumbleActiveUntilMs) return

            val s = strengthPct / 100f
            if (hasAmplitudeControl) {
                val amp = (MIN_TOUCH_AMP + (MAX_TOUCH_AMP - MIN_TOUCH_AMP) * s)
                    .roundToInt().coerceIn(MIN_TOUCH_AMP, MAX_TOUCH_AMP)
                issueEffect(VibrationEffect.createOneShot(10L, amp))
            } else {
                val dur = (9L + 5L * s).roundToLong().coerceIn(9L, 14L)
                issueEffect(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

        private fun handleGameRumble(packed: Int) {
            if (!masterEnabled || !inGameEnabled || packed == 0) {
                handleCancelGame(); return
            }
            currentMotors = packed
            applyCurrentGameRumble(isKeepalive = false)
        }

        private fun handleKeepalive() {
            if (!masterEnabled || !inGameEnabled || currentMotors == 0) {
                handleCancelGame(); return
            }
            applyCurrentGameRumble(isKeepalive = true)
        }

        private fun applyCurrentGameRumble(isKeepalive: Boolean) {
            // Bit 0 flags the low motor, bits 8..15 carry the high motor level.
            val motors = currentMotors
            val lowOn  = (motors and 0x01) != 0
            val highRaw = (motors shr 8) and 0xFF

            // highRaw=64 with the low motor on gives sqrt(0.251)×0.85+0.15≈0.576. The low motor
            // alone gives 0.28. A nonzero value with neither field set gives 0 and cancels.
            val norm = when {
                highRaw == 0  -> if (lowOn) 0.28f else 0f
                else          -> (sqrt(highRaw / 255f) * 0.85f + if (lowOn) 0.15f else 0f)
                    .coerceIn(0f, 1f)
            }
            if (norm <= 0f) { handleCancelGame(); return }

            val s   = strengthPct / 100f
            val now = SystemClock.uptimeMillis()

            if (hasAmplitudeControl) {
                // norm 0.576 at strength 0.6 gives 0.576×0.6×96≈33.2, rounded to 33, never below
                // 10.
                val amp = (norm * s * MAX_GAME_AMP)
                    .roundToInt().coerceIn(MIN_GAME_AMP, MAX_GAME_AMP)
                // A keepalive always reissues. Otherwise a new level plays only when idle, or once
                // 45 ms have passed and it differs by at least 4. A skipped update still changed
                // currentMotors, so the next keepalive plays the new level.
                val shouldIssue = isKeepalive || (
                        activeLevel == 0 ||
                                (now - lastGameIpcMs >= GAME_THROTTLE_MS &&
                                        abs(amp - activeLevel) >= 4))

                if (shouldIssue) {
                    issueEffect(VibrationEffect.createOneShot(GAME_PULSE_LEN_MS, amp))
                    activeLevel       = amp
                    lastGameIpcMs     = now
                    gameRumbleActiveUntilMs = now + GAME_PULSE_LEN_MS
                }
                // The keepalive is rescheduled even when nothing was issued, so the current level
                // is refreshed within 85 ms.
                removeMessages(MSG_KEEPALIVE)
                sendEmptyMessageDelayed(MSG_KEEPALIVE, GAME_KEEPALIVE_MS)
            } else {
                // norm 0.576 at strength 0.6 gives 14+22×0.346≈21.6, so a 22 ms pulse; the result
                // stays within 14..36.
                val dur = (14f + 22f * norm * s).roundToInt().coerceIn(14, 36)
                if (isKeepalive || activeLevel == 0 || (now - lastGameIpcMs >= GAME_KEEPALIVE_MS)) {
                    issueEffect(VibrationEffect.createOneShot(dur.toLong(),
                        VibrationEffect.DEFAULT_AMPLITUDE))
                    activeLevel       = dur
                    lastGameIpcMs     = now
                    // The extra 10 ms keeps touch taps blocked slightly past the pulse's end.
                    gameRumbleActiveUntilMs = now + dur + 10L
                }
                removeMessages(MSG_KEEPALIVE)
                sendEmptyMessageDelayed(MSG_KEEPALIVE, GAME_KEEPALIVE_MS)
            }
        }

        /**
         * vibrator.cancel is skipped when activeLevel is 0 and force is false, which leaves an
         * in-flight touch tap alone.
         */
        private fun handleCancelGame(force: Boolean = false) {
            removeMessages(MSG_KEEPALIVE)
            val wasVibrating = activeLevel != 0 || force
            currentMotors = 0
            activeLevel   = 0
            gameRumbleActiveUntilMs = 0L
            if (wasVibrating) try { vibrator?.cancel() } catch (_: Throwable) {}
        }
    }
}
