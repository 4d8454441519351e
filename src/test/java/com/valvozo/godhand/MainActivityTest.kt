/*
 * Starts MainActivity fresh for each scenario and checks its title screen against the contents of
 * the app's files dir. With no verified cache the disc prompt opens. With a cache but no shader
 * marker, a preparing dialog runs and writes the marker. With both, no dialog appears and PLAY
 * starts GameActivity with the display settings as extras. makeCache and png write those files and
 * the custom artwork beforehand.
 */
package com.valvozo.godhand

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup drives the activity through create, start and resume, so its first dialog is already
     * shown.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun texts(activity: MainActivity) = Screen.visibleTexts(activity.window.decorView)

    /**
     * Writes the files a finished import leaves; without the shader marker, the preparing step
     * still has to run.
     */
    private fun makeCache(withShaders: Boolean) {
        val cache = File(app.filesDir, "godhand_cache").apply { mkdirs() }
        File(cache, "SLUS_215.03").writeText("elf")
        File(cache, "GODHAND.AFS").writeText("afs")
        File(cache, ".cache_verified_v1").writeText("verified:00\n")
        if (withShaders) File(cache, "shadercache_pcsx2").apply { mkdirs() }.resolve(".shader_precompiled").writeText("ok")
    }

    private fun png(file: File) {
        file.parentFile!!.mkdirs()
        // A real 4 by 4 PNG, which the artwork test expects back as a bitmap 4 px wide.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file)
    }

    @Test
    fun startShowsTitleScreenAndDiscPromptWithoutCache() {
        val activity = start()
        assertTrue(texts(activity).containsAll(listOf("GOD HAND", "PS2 STATIC RECOMPILATION", "PLAY", "SETTINGS", "QUIT")))
        assertTrue(activity.findViewById<View>(R.id.tv_bottom_badge)!!.isShown)
        // Even with no cache, the start writes the Vulkan shader source into godhand_cache.
        assertTrue(File(app.filesDir, "godhand_cache/resources/shaders/vulkan/tfx.glsl").length() > 0)
        val prompt = Screen.visibleTexts(Screen.dialogRoot())
        assertTrue(prompt.containsAll(listOf("SELECT .ISO FILE", "QUIT")))
    }

    @Test
    fun playWithoutCacheShowsDiscPromptAgain() {
        val activity = start()
        Screen.click(Screen.dialogRoot(), "SELECT .ISO FILE")
        // The picker was launched and answered with nothing: the prompt comes back.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The result comes back cancelled with no data; idling runs its callback.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("SELECT .ISO FILE"))
        // With the prompt closed, PLAY is clicked on the title, and with no cache it brings the
        // prompt back.
        Screen.topDialog()!!.dismiss()
        Screen.click(activity.window.decorView, "PLAY")
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("SELECT .ISO FILE"))
    }

    @Test
    fun playWithCacheButNoShadersPrecompilesThenBootsGame() {
        makeCache(withShaders = false)
        val activity = start()
        val marker = File(app.filesDir, "godhand_cache/shadercache_pcsx2/.shader_precompiled")
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("⚡ PREPARING GOD HAND"))
        // Three seconds of looper time let preparing finish: the marker gets content and the
        // dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(marker.length() > 0)
        assertNull(Screen.topDialog())

        Screen.click(activity.window.decorView, "PLAY")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        val settings = SettingsRepository(activity)
        // Each display setting travels as an int extra; the -1 fallback makes a missing extra fail
        // unless the setting itself is -1.
        assertEquals(settings.rendererIdx, intent.getIntExtra("rendererIdx", -1))
        assertEquals(settings.resolutionIdx, intent.getIntExtra("resolutionIdx", -1))
        assertEquals(settings.aspectIdx, intent.getIntExtra("aspectIdx", -1))
        assertEquals(settings.hudLayoutIdx, intent.getIntExtra("hudLayoutIdx", -1))
        assertEquals(settings.fpsIdx, intent.getIntExtra("fpsIdx", -1))
        assertEquals(settings.frameskipIdx, intent.getIntExtra("frameskipIdx", -1))
        // For ultraPotatoMode only the presence of the extra is checked.
        assertTrue(intent.hasExtra("ultraPotatoMode"))
    }

    @Test
    fun quitFromTitleAndFromPromptFinishes() {
        makeCache(withShaders = true)
        val fromTitle = start()
        assertNull(Screen.topDialog())
        Screen.click(fromTitle.window.decorView, "QUIT")
        assertTrue(fromTitle.isFinishing)

        // Without the cache, the next start opens on the disc prompt, whose QUIT finishes the
        // activity too.
        File(app.filesDir, "godhand_cache").deleteRecursively()
        val fromPrompt = start()
        Screen.click(Screen.dialogRoot(), "QUIT")
        assertTrue(fromPrompt.isFinishing)
    }

    @Test
    fun customArtworkReplacesBackgroundAndTitle() {
        // The first start, before any artwork exists in the external files dir, shows the text
        // title.
        assertTrue(texts(start()).contains("GOD HAND"))
        png(File(app.getExternalFilesDir(null), "main_bg.png"))
        png(File(app.getExternalFilesDir(null), "title_logo.png"))
        val custom = start()
        val background = (custom.findViewById<ImageView>(R.id.main_background_image)!!.drawable as BitmapDrawable).bitmap
        // The background's 4 px width shows it came from main_bg.png.
        assertEquals(4, background.width)
        assertTrue(custom.findViewById<View>(R.id.god_hand_title_logo)!!.isShown)
        assertFalse(texts(custom).contains("GOD HAND"))
    }
}
