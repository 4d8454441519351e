/*
 * Declares the Kotlin side of a JNI boundary: every external function here runs in the native
 * libraries loaded when the object is first accessed. Together they cover ISO extraction and
 * caching, the render surface, input, audio, save states, menus, cheats and diagnostics. Callers
 * pass plain strings, numbers and caller-owned arrays, and extraction progress comes back through
 * ProgressListener. The MENU_* ids and FLAG_* bits name integer menu states.
 */
package com.valvozo.godhand

import android.view.Surface

object NativeBridge {
    /**
     * Passed to extractAndCacheIsoFromFd. IsoCacheProcessor's implementation clamps percent to
     * 10–78 before forwarding it.
     */
    interface ProgressListener {
        fun onNativeProgress(percent: Int, stage: String, log: String)
    }

    /**
     * Runs once, on first use of NativeBridge. Catching Throwable covers UnsatisfiedLinkError, so
     * a missing pcsx2gs is ignored. A failure to load godhand_android makes that first access
     * throw.
     */
    init {
        // pcsx2gs is optional; godhand_android is required
        try {
            System.loadLibrary("pcsx2gs")
        } catch (e: Throwable) {
        }
        System.loadLibrary("godhand_android")
    }

    external fun pollFrameState(canRumble: Boolean): Long
    external fun getLastFrameWorkDurationNanos(): Long
    external fun getPadVibrationState(): Int
external fun updatePadState(buttonMask: Int, lx: Float, ly: Float, rx: Float, ry: Float)
    external fun triggerCutsceneSkip()
    external fun onSurfaceCreated(surface: Surface, width: Int, height: Int, rendererIdx: Int, resScaleIdx: Int, aspectIdx: Int, fpsIdx: Int, frameskipIdx: Int)
    external fun onSurfaceDestroyed()
    /**
     * Takes a descriptor instead of a path, so content URIs with no file path still work. A false
     * result becomes an exception in IsoCacheProcessor.
     */
    external fun extractAndCacheIsoFromFd(fd: Int, outCacheDir: String, progressCallback: ProgressListener): Boolean
    external fun setAudioVolume(volume: Float)
    /**
     * IsoCacheProcessor calls this after every extraction and whenever MODULES/IRX.IMS exists
     * without sdrdrv.irx.
     */
    external fun unpackImsArchive(cacheDir: String): Boolean
    external fun setAudioMuted(muted: Boolean)
    external fun saveState(slot: Int, directoryPath: String): Boolean
    external fun loadState(slot: Int, directoryPath: String): Boolean
    external fun getStateInfo(slot: Int, directoryPath: String): String
    external fun setResolutionScale(resScaleIdx: Int)
    external fun setAspectRatio(aspectIdx: Int)
    external fun setFpsMode(fpsIdx: Int)
    external fun setFrameskipMode(mode: Int)
    external fun setAudioConfig(schedulingIdx: Int, bufferSizeIdx: Int)
    /**
     * Takes arrays the caller allocates, so results are written into them rather than returned.
     */
    external fun getMenuDebugInfo(outArray: IntArray)
    external fun getPerformanceStats(outStats: FloatArray, outHistory: FloatArray): Boolean
    external fun setGameCacheDirectory(path: String)
    external fun buildAfsFastIndex(cacheDir: String)
    external fun getActiveMenuState(): Int
    external fun onMenuTouchEvent(action: Int, x: Float, y: Float, dx: Float, dy: Float)
    external fun onMenuBackPressed(): Boolean
    external fun setMenuTouchEnabled(enabled: Boolean)
    external fun setUncensorPatchData(data: ByteArray)
    external fun setCustomTextureDirectory(path: String)

    external fun getPerformanceThreadIds(): IntArray
    external fun getDeviceTier(): Int
    external fun setRouletteTimerDouble(enabled: Boolean)
    external fun setCheatBool(key: String, enabled: Boolean)
    external fun setCheatInt(key: String, value: Int)
    external fun isRouletteUp(): Boolean
    external fun cycleRouletteTarget(direction: Int)
    external fun setUltraPotatoMode(enabled: Boolean)
    /**
     * Kotlin callers may omit outDir and get the default value. Java callers must always pass it.
     */
    external fun captureGsDump(outDir: String = ""): String
    external fun getSessionSpikeLog(): String
    external fun setSpikeLoggingEnabled(enabled: Boolean)
    external fun isSpikeLoggingEnabled(): Boolean
    external fun getLastSpikeReport(): String
    external fun clearSessionSpikeLog()
    external fun setAudioChannelVolumes(master: Float, bgm: Float, sfx: Float, voice: Float)
    /**
     * An override is a rectangle from (x0,y0) to (x1,y1), addressed by screen, sub-state and
     * button. clearHitboxOverrides is its counterpart.
     */
    external fun setHitboxOverride(screenId: Int, subState: Int, buttonId: Int,
                                   x0: Float, y0: Float, x1: Float, y1: Float)
    external fun clearHitboxOverrides()
    external fun setHudLayout(mode: Int)


    /**
     * Menu ids 0–11 all stay below bit 16, so they never share bits with the FLAG_* values.
     */
    const val MENU_NONE = 0


    const val MENU_TITLE = 1


    const val MENU_PAUSE_ROOT = 2


    const val MENU_TECHNIQUES = 3


    const val MENU_ROULETTE_EDIT = 4


    const val MENU_OPTIONS = 5


    const val MENU_ITEMS = 6


    const val MENU_SAVELOAD = 7


    const val MENU_SHOP = 8


    const val MENU_STAGE_MAP = 9


    const val MENU_DIALOG = 10


    const val MENU_MAP = 11


    // Menu state flag bits
    const val FLAG_SCROLLABLE = 1 shl 16  // bit16: screen is scrollable
    /**
     * Each flag is a single distinct bit. Several can be combined with or, and each one can be
     * tested with and, without touching the menu id bits.
     */
    const val FLAG_LIVE_ROULETTE = 1 shl 17 // bit17: live roulette screen is in the foreground
    const val FLAG_CUTSCENE_ACTIVE = 1 shl 18 // bit18: a cutscene is playing

}
