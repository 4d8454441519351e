/*
 * Runs the disc import end to end under Robolectric on real ISO 9660 images. iso builds one with
 * the genisoimage tool from named files. import opens MainActivity, answers the disc prompt's file
 * picker with that image, records each text of the progress dialog's stage label and, once the
 * dialog closes, reads its log console. Each test then checks the stages and the log, the files in
 * godhand_cache and its sentinel, and either that PLAY starts GameActivity or, for a bad image,
 * that the prompt returns with a toast.
 */
package com.valvozo.godhand

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.valvozo.godhand.ui.LogConsoleView
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The disc import, from the disc prompt's SELECT .ISO FILE to PLAY, with disc images made here. */
@RunWith(RobolectricTestRunner::class)
class DiscImportTest {
    /**
     * JUnit reads rules from public fields or getters, and a Kotlin property's field is private,
     * so the annotation goes on the getter; each test gets a fresh folder.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val cache get() = File(app.filesDir, "godhand_cache")
    /**
     * After a good import this holds verified: plus the ELF's SHA-256 hex and a newline; a failed
     * import must leave it absent.
     */
    private val sentinel get() = File(cache, ".cache_verified_v1")
    /**
     * Each byte is its index times 7 cut to a byte, so the content is not uniform: at index 37,
     * 259 wraps to 3.
     */
    private val elf = ByteArray(5000) { (it * 7).toByte() }

    private fun iso(vararg files: Pair<String, ByteArray>): File {
        val dir = tmp.newFolder()
        for ((path, bytes) in files) File(dir, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // The image sits beside the folder, not in it, so it is not packed into itself;
        // genisoimage must be on PATH, and a nonzero exit fails the test.
        val image = File(dir.path + ".iso")
        assertEquals(0, ProcessBuilder("genisoimage", "-quiet", "-o", image.path, dir.path).inheritIO().start().waitFor())
        return image
    }

    private class Import(val activity: MainActivity, val stages: List<String>, val log: String)

    /** Picks file at the disc prompt and waits until the progress dialog closes. */
    private fun import(file: File): Import {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.click(Screen.dialogRoot(), "SELECT .ISO FILE")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivered straight to the picker's callback, so the looper runs nothing before the watch starts.
        activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // A quick failure may already have closed it: the label is watched for what is still to come.
        val progress = ShadowDialog.getShownDialogs().last { d -> Screen.views(d.window!!.decorView).any { it is LogConsoleView } }
        val root = progress.window!!.decorView
        val stages = mutableListOf<String>()
        /**
         * first throws unless the label still shows its starting text, which holds because nothing
         * has run on the looper since the result was delivered.
         */
        Screen.views(root).filterIsInstance<TextView>().first { it.text == "Extracting God Hand ISO data..." }
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) { stages += s.toString() }
            })
        /**
         * idleFor moves the paused main looper's clock 50 ms and runs what falls due; the sleep
         * lets real time pass for work on other threads, which that clock does not move. The loop
         * gives up after 30 s of wall time.
         */
        val deadline = System.currentTimeMillis() + 30_000
        while (progress.isShowing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertFalse(progress.isShowing)
        /**
         * Runs what was posted by the time the dialog closed, before the log and the screen are
         * read.
         */
        shadowOf(Looper.getMainLooper()).idle()
        val console = Screen.views(root).filterIsInstance<LogConsoleView>().single().getChildAt(0) as TextView
        return Import(activity, stages, console.text.toString())
    }

    @Test
    fun goodImageIsExtractedVerifiedAndPlayable() {
        val irx = ByteArray(3000) { 1 }
        val run = import(iso("SLUS_215.03" to elf, "GODHAND.AFS" to ByteArray(7000) { 2 }, "MODULES/IRX.IMS" to irx))

        assertTrue(run.stages.toString(), run.stages.contains("Extracting SLUS_215.03 (78%)"))
        assertTrue(run.stages.contains("Ready to Boot God Hand! (100%)"))
        assertTrue(run.log, run.log.contains("[ISO] Extracted SLUS_215.03 (5000 bytes)"))
        // Lower-case hex of each byte: %02x on a Byte adds 256 to negatives, so -1 gives ff.
        val hash = MessageDigest.getInstance("SHA-256").digest(elf).joinToString("") { "%02x".format(it) }
        assertTrue(run.log.contains("[SHA256] SLUS_215.03 = $hash"))

        assertArrayEquals(elf, File(cache, "SLUS_215.03").readBytes())
        assertArrayEquals(irx, File(cache, "MODULES/IRX.IMS").readBytes())
        assertEquals(7000L, File(cache, "GODHAND.AFS").length())
        assertEquals("verified:$hash\n", sentinel.readText())
        assertTrue(File(cache, "shadercache_pcsx2/.shader_precompiled").exists())
        assertTrue(IsoCacheProcessor(run.activity).isCacheReady())

        Screen.click(run.activity.window.decorView, "PLAY")
        assertEquals(GameActivity::class.java.name, shadowOf(run.activity).nextStartedActivity.component!!.className)
    }

    private fun assertFailedBackToPrompt(run: Import, error: String) {
        assertEquals("Failed to parse ISO. Please select a valid God Hand PS2 ISO.", ShadowToast.getTextOfLatestToast())
        assertTrue(run.log, run.log.contains("[ERROR] $error"))
        assertTrue(Screen.visibleTexts(Screen.dialogRoot()).contains("SELECT .ISO FILE"))
        assertFalse(sentinel.exists())
    }

    @Test
    fun fileThatIsNoIsoImageFails() {
        // 32 bytes of text repeated 2000 times make 64000 bytes, long enough to reach offset
        // 32768, where an ISO 9660 image keeps its first volume descriptor; here that offset holds
        // only text.
        val notADisc = tmp.newFile("notes.iso").apply { writeText("just text, no volume descriptor\n".repeat(2000)) }
        assertFailedBackToPrompt(import(notADisc), "Native ISO extraction failed. Check bottom log console.")
    }

    @Test
    fun isoImageWithoutTheGameElfFails() {
        val run = import(iso("README.TXT" to "another disc".toByteArray()))
        assertFailedBackToPrompt(run, "SLUS_215.03 not found!")
        // The disc's other files still reach the cache on this failure; only the sentinel stays
        // absent.
        assertTrue(File(cache, "README.TXT").exists())
    }
}
