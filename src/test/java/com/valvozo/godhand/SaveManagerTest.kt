/*
 * Checks SaveManager's zip and raw-card import and its active-save lookup against real files in
 * the Robolectric app sandbox. Each test writes its inputs, calls SaveManager, then reads back the
 * files written or the values returned.
 */
package com.valvozo.godhand

import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = File(app.filesDir, "godhand_cache")

    /**
     * Writes the name and byte pairs in order as entries of one zip and returns a file Uri to it;
     * every call overwrites the same import.zip.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): Uri {
        val file = File(app.cacheDir, "import.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, bytes) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    @Test
    fun zipImportRestoresFoldersAndCardsAndSkipsEntriesThatEscape() {
        val icon = byteArrayOf(1, 2, 3)
        val (ok, message) = SaveManager.importSaveFromZip(app, zip(
            "mc0/BASLUS-21503GH/icon.sys" to icon,
            "../evil.txt" to icon,
            "cards/Mcd002.ps2" to ByteArray(64)))
        assertTrue(ok)
        assertEquals("Successfully imported save data: PS2 memory card image restored!", message)
        // The folder must appear both without and with its mc0 prefix, and the card at the top of
        // filesDir rather than inside cards.
        assertArrayEquals(icon, File(cache, "BASLUS-21503GH/icon.sys").readBytes())
        assertArrayEquals(icon, File(cache, "mc0/BASLUS-21503GH/icon.sys").readBytes())
        assertEquals(64L, File(app.filesDir, "Mcd002.ps2").length())
        assertFalse(File(app.filesDir, "evil.txt").exists())
    }

    @Test
    fun rawCardImportAndZipWithoutSaves() {
        // 8650752 bytes / 1048576 = 8.25 MB, the size the success message reports.
        val card = File(app.cacheDir, "my card.ps2").apply { writeBytes(ByteArray(8650752)) }
        assertEquals(Pair(true, "Successfully imported PS2 Memory Card (8.25 MB) to Mcd001.ps2!"),
            SaveManager.importSaveFromZip(app, Uri.fromFile(card)))
        assertEquals(8650752L, File(cache, "Mcd001.ps2").length())

        // With its only entry climbing out through .., the archive counts as holding no saves.
        assertEquals(Pair(false, "Selected ZIP contained no valid save files or .ps2 images."),
            SaveManager.importSaveFromZip(app, zip("../outside.bin" to ByteArray(4))))
    }

    @Test
    fun activeSaveIsTheNewestOfCardsAndFolders() {
        // Card at 1,000,000 ms and folder at 2,000,000 ms, so the newer folder must be chosen.
        File(app.filesDir, "Mcd001.ps2").apply { writeBytes(ByteArray(10)); setLastModified(1_000_000) }
        val folder = File(cache, "mc0/BASLUS-21503GH").apply { mkdirs() }
        File(folder, "icon.sys").writeBytes(ByteArray(30))
        File(folder, "data").writeBytes(ByteArray(70))
        // Dated only after its files are written, since adding files to a directory updates its
        // modification time.
        folder.setLastModified(2_000_000)
        val info = SaveManager.getActiveSaveInfo(app)!!
        // 30 + 70 gives 100 bytes over 2 files.
        assertEquals(listOf("BASLUS-21503GH", "100", "2", "false"),
            listOf(info.folderName, info.totalBytes.toString(), info.fileCount.toString(), info.isRawMemoryCard.toString()))
    }
}
