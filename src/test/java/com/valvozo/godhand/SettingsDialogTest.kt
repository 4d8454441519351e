/*
 * Works each tab's controls by their on-screen labels through Screen. It then checks the result in
 * a freshly built SettingsRepository, in the files directory, in the latest toast or in the
 * dialog's own texts.
 */
package com.valvozo.godhand

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The settings dialog as the title screen's SETTINGS button opens it. */
@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so every read builds a new repository from what has been stored so far.
     */
    private val settings get() = SettingsRepository(main)

    /**
     * Opens the dialog from the activity's window and switches to the named tab, returning the
     * dialog's root for further clicks.
     */
    private fun open(tab: String): android.view.View {
        Screen.click(main.window.decorView, "SETTINGS")
        val root = Screen.dialogRoot()
        Screen.click(root, tab)
        return root
    }

    @Test
    fun choiceSliderAndSwitchAreStoredAtOnce() {
        val root = open("GRAPHICS")
        Screen.choose(root, "Aspect Ratio", 1)
        Screen.toggle(root, "Ultra Potato Mode")
        Screen.click(root, "AUDIO")
        // Four left-arrow key steps on the music slider are expected to leave bgmVolume at 0.8.
        Screen.slide(root, "Music Volume", -4)
        // Each change is checked before SAVE & CLOSE, so the dialog must store it as soon as the
        // control moves.
        assertEquals(1, settings.aspectIdx)
        assertTrue(settings.ultraPotatoMode)
        assertEquals(0.8f, settings.bgmVolume, 0.001f)
        Screen.click(root, "SAVE & CLOSE")
        assertEquals(null, Screen.topDialog())
    }

    @Test
    fun exportThenRestoreBackupAndExportWithoutSaves() {
        var root = open("SAVES")
        Screen.click(root, "EXPORT")
        assertEquals("No PS2 save data found (Mcd001.ps2 or save folders). Please save game in-game first.",
            ShadowToast.getTextOfLatestToast())

        val card = File(main.filesDir, "Mcd001.ps2").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        // The folder is dated 1,000,000 ms, long before the card just written, so the card should
        // be reported as the active save.
        File(main.filesDir, "godhand_cache/mc0/BASLUS-21503").apply { mkdirs(); File(this, "icon.sys").writeText("icon") }
            .setLastModified(1_000_000)
        // Clicking the SAVES tab again refreshes it to show the save just created.
        Screen.click(root, "SAVES")
        assertTrue(Screen.visibleTexts(root).any { it.startsWith("Active save: Mcd001.ps2") })
        Screen.click(root, "EXPORT")
        // The export's toast carries the path of the zip it wrote.
        val zip = File(ShadowToast.getTextOfLatestToast())
        assertTrue(zip.name, zip.name.startsWith("GodHand_SaveBackup_") && zip.isFile)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)

        card.delete()
        root = Screen.dialogRoot()
        // The new backup must be listed by its file name before RESTORE is pressed.
        assertTrue(Screen.visibleTexts(root).contains(zip.name))
        Screen.click(root, "RESTORE")
        assertEquals("Successfully imported save data: PS2 memory card image restored!", ShadowToast.getTextOfLatestToast())
        // The deleted card comes back at its full 1024 bytes from the backup.
        assertEquals(1024L, card.length())

        // The restore put the card and the folder under two scanned roots each; the export holds each once.
        Screen.click(Screen.dialogRoot(), "EXPORT")
        val again = java.util.zip.ZipFile(ShadowToast.getTextOfLatestToast())
        assertTrue(listOf("Mcd001.ps2", "BASLUS-21503/icon.sys").all { again.getEntry(it) != null })
    }

    @Test
    fun editPathSetsTexturePathAndRefusesAnEmptyOne() {
        val root = open("TEXTURES")
        Screen.click(root, "EDIT PATH")
        val editor = Screen.topDialog()!!
        val field = Screen.views(editor.window!!.decorView).filterIsInstance<android.widget.EditText>().single()
        // A field of only spaces counts as empty: a toast refuses it and the editor stays open.
        field.setText("  ")
        Screen.click(editor.window!!.decorView, "SAVE PATH")
        assertEquals("The texture path cannot be empty", ShadowToast.getTextOfLatestToast())
        assertTrue(editor.isShowing)

        field.setText("/sdcard/Tex/SLUS")
        Screen.click(editor.window!!.decorView, "SAVE PATH")
        assertFalse(editor.isShowing)
        // A leading /sdcard is stored as /storage/emulated/0, and the tab's label shows the new
        // path at once.
        assertEquals("/storage/emulated/0/Tex/SLUS", settings.customTexturePath)
        assertTrue(Screen.visibleTexts(root).contains("Texture folder:\n/storage/emulated/0/Tex/SLUS"))
    }

    @Test
    fun cheatsWarningShowsOnFirstVisitOnly() {
        var root = open("CHEATS")
        // The first visit shows a warning that must be accepted before the cheat switches are
        // used.
        Screen.click(root, "I UNDERSTAND")
        Screen.toggle(root, "Infinite Health")
        assertTrue(settings.cheatInfiniteHealth)
        Screen.click(root, "SAVE & CLOSE")

        root = open("CHEATS")
        // Once the warning was accepted and the dialog closed, reopening the tab goes straight to
        // the switches.
        assertFalse(Screen.visibleTexts(root).contains("I UNDERSTAND"))
        assertTrue(Screen.visibleTexts(root).contains("Infinite Health"))
    }
}
