/*
 * Finds PS2 memory card images (.ps2 files) and save folders in a fixed list of app-internal,
 * app-external and shared-storage directories, reports the newest one, and moves save data in and
 * out as zip archives. getMemoryCardRoots feeds both finders, and their results feed
 * getActiveSaveInfo and exportSaveToZip. Export writes a timestamped zip under save_backups, then
 * tries to copy it and one card image into public Downloads. Import reads a Uri and either writes
 * a raw .ps2 into filesDir or unpacks a zip into godhand_cache and its mc0 subfolder.
 * restoreBackup routes a local backup through that same import path.
 */
package com.valvozo.godhand

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Holds no state between calls, so every method takes a Context and rebuilds its paths and file
 * lists from disk each time.
 */
object SaveManager {

    // Save folder name prefixes used by God Hand
    private val SAVE_FOLDER_PREFIXES = listOf(
        "BASLUS-21503",
        "BISLPM-66303",
        "BESLES-54460",
        "SLUS-21503",
        "BASLUS",
        "BISLPM",
        "BESLES"
    )

    /**
     * For a raw card, totalBytes is the image length and fileCount is 1; for a folder, both are
     * summed over every file in its tree.
     */
    data class SaveInfo(
        val folderName: String,
        val lastModified: Long,
        val totalBytes: Long,
        val fileCount: Int,
        val path: String,
        val isRawMemoryCard: Boolean = false
    )

    /**
     * Get all potential PS2 memory card storage roots holding memory card images or folder dumps
     */
    fun getMemoryCardRoots(context: Context): List<File> {
        // The roots are only candidates: many may not exist, and the finders skip any that are
        // missing or not directories.
        val roots = mutableListOf<File>()

        // 1. Internal app files (filesDir)
        roots.add(context.filesDir)
        val gameCacheDir = File(context.filesDir, "godhand_cache")
        roots.add(gameCacheDir)
        roots.add(File(gameCacheDir, "mc0"))
        roots.add(File(context.filesDir, "mc0"))
        roots.add(File(context.filesDir, "memcards"))
        roots.add(File(context.filesDir, "memcards/mc0"))

        // 2. External app files (getExternalFilesDir)
        val extFilesDir = context.getExternalFilesDir(null)
        // getExternalFilesDir returns null when external storage is unavailable, and then these
        // five roots are left out.
        if (extFilesDir != null) {
            roots.add(extFilesDir)
            roots.add(File(extFilesDir, "godhand_cache"))
            roots.add(File(extFilesDir, "godhand_cache/mc0"))
            roots.add(File(extFilesDir, "mc0"))
            roots.add(File(extFilesDir, "memcards"))
        }

        // 3. Standard download paths and common SD card locations
        roots.add(File("/sdcard/Download/God Hand (USA)"))
        roots.add(File("/sdcard/godhand_cache"))
        roots.add(File("/sdcard/Download/GodHand_Saves"))

        // distinct relies on File equality, which compares path strings, so it drops only roots
        // whose paths are spelled the same.
        return roots.distinct()
    }

    /**
     * Locate all .ps2 memory card images in any of the storage roots
     */
    fun findMemoryCardFiles(context: Context): List<File> {
        val rawCards = mutableListOf<File>()
        // Only the direct children of each root are examined; the search never goes into
        // subdirectories.
        for (root in getMemoryCardRoots(context)) {
            if (!root.exists() || !root.isDirectory) continue
            
            // Check root files
            root.listFiles()?.forEach { file ->
                if (file.isFile && (
                    file.name.equals("Mcd001.ps2", ignoreCase = true) ||
                    file.name.equals("Mcd002.ps2", ignoreCase = true) ||
                    file.name.endsWith(".ps2", ignoreCase = true)
                )) {
                    // The suffix test makes any direct child file ending in .ps2, in any letter
                    // case, count as a card.
                    rawCards.add(file)
                }
            }
        }
        // Return unique files
        return rawCards.distinctBy { it.absolutePath }
    }

    /**
     * Locate directories containing actual PS2 save files (BASLUS-21503 folders with icon.sys / files)
     */
    fun findGodHandSaveFolders(context: Context): List<File> {
        val saveFolders = mutableListOf<File>()
        for (root in getMemoryCardRoots(context)) {
            if (!root.exists() || !root.isDirectory) continue

            root.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    // The match is a case-insensitive prefix test, so a folder named
                    // "baslus-anything" also qualifies.
                    val match = SAVE_FOLDER_PREFIXES.any { prefix ->
                        file.name.startsWith(prefix, ignoreCase = true)
                    }
                    // Also accept folders containing "icon.sys" or a "BASLUS-21503" entry
                    val hasGodHandFiles = File(file, "icon.sys").exists() || File(file, "BASLUS-21503").exists()
                    // A folder qualifies either by its name prefix or by containing an icon.sys or
                    // BASLUS-21503 entry.
                    if (match || hasGodHandFiles) {
                        saveFolders.add(file)
                    }
                }
            }
        }
        return saveFolders.distinctBy { it.absolutePath }
    }

    /**
     * Get current active save state details
     */
    fun getActiveSaveInfo(context: Context): SaveInfo? {
        val rawCards = findMemoryCardFiles(context)
        val saveFolders = findGodHandSaveFolders(context)

        // Pick the most recently modified to represent current active save game
        val latestCard = rawCards.maxByOrNull { it.lastModified() }
        // Both picks use the item's own modification time; for a folder, that time can differ from
        // the times of the files inside it.
        val latestFolder = saveFolders.maxByOrNull { it.lastModified() }

        // Null is returned only when neither finder found anything.
        if (latestCard == null && latestFolder == null) return null

        val cardTime = latestCard?.lastModified() ?: 0L
        val folderTime = latestFolder?.lastModified() ?: 0L

        // Ties go to the card: a card and a folder both stamped 1000 give a card result. With no
        // card, cardTime is 0 and latestCard is null, so the folder branch runs.
        if (latestCard != null && cardTime >= folderTime) {
            return SaveInfo(
                folderName = latestCard.name,
                lastModified = latestCard.lastModified(),
                totalBytes = latestCard.length(),
                fileCount = 1,
                path = latestCard.absolutePath,
                isRawMemoryCard = true
            )
        } else if (latestFolder != null) {
            // The tree is walked once for the byte total and again for the file count.
            val size = latestFolder.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
            val count = latestFolder.walkTopDown().filter { it.isFile }.count()
            return SaveInfo(
                folderName = latestFolder.name,
                lastModified = latestFolder.lastModified(),
                totalBytes = size,
                fileCount = count,
                path = latestFolder.absolutePath,
                isRawMemoryCard = false
            )
        }
        return null
    }

    // Get backup directory in getExternalFilesDir
    fun getBackupDirectory(context: Context): File {
        val dir = File(context.getExternalFilesDir(null), "save_backups")
        // The directory is created on first use so that listing and export can rely on it being
        // there.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * List all locally stored backup zip files
     */
    fun listLocalBackups(context: Context): List<File> {
        val dir = getBackupDirectory(context)
        // Backups come back newest first, and a failed listing gives an empty list.
        return dir.listFiles { file -> file.isFile && file.name.endsWith(".zip", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
    }

    /**
     * Zip all existing save data (Mcd001.ps2 and save folders) into a backup archive
     */
    fun exportSaveToZip(context: Context): Pair<Boolean, String> {
        val rawCards = findMemoryCardFiles(context)
        val folders = findGodHandSaveFolders(context)

        if (rawCards.isEmpty() && folders.isEmpty()) {
            return Pair(false, "No PS2 save data found (Mcd001.ps2 or save folders). Please save game in-game first.")
        }

        // The name has one-second resolution, so a second export within the same second reuses the
        // name and overwrites the first archive.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val backupDir = getBackupDirectory(context)
        val zipFile = File(backupDir, "GodHand_SaveBackup_$timestamp.zip")

        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
                // A save found under two roots goes in once, from its newest copy.
                val written = HashSet<String>()
                // 1. Add individual PS2 memory card files
                for (rc in rawCards.sortedByDescending { it.lastModified() }) {
                    // Cards are keyed by bare file name and visited newest first, so when
                    // Mcd001.ps2 sits under several roots only the newest copy is stored.
                    if (!written.add(rc.name)) continue
                    val entry = ZipEntry(rc.name)
                    entry.time = rc.lastModified()
                    out.putNextEntry(entry)
                    // copyTo writes into the open entry, and use closes only the input file, not
                    // the zip stream.
                    FileInputStream(rc).use { it.copyTo(out) }
                    out.closeEntry()
                }

                // 2. Add save folders
                for (folder in folders.sortedByDescending { it.lastModified() }) {
                    // Paths are taken relative to the folder's parent so each entry keeps the
                    // folder's own name, e.g. .../mc0/BASLUS-21503X/icon.sys becomes
                    // BASLUS-21503X/icon.sys.
                    val baseParent = folder.parentFile ?: folder
                    folder.walkTopDown().forEach { file ->
                        if (file.isFile) {
                            val relativePath = file.relativeTo(baseParent).path.replace('\\', '/')
                            // The same set holds the card names, so a folder file whose path
                            // equals an already written entry is skipped; return@forEach skips
                            // only that one file.
                            if (!written.add(relativePath)) return@forEach
                            val entry = ZipEntry(relativePath)
                            entry.time = file.lastModified()
                            out.putNextEntry(entry)
                            FileInputStream(file).use { it.copyTo(out) }
                            out.closeEntry()
                        }
                    }
                }
            }

            // Also copy to the public Downloads folder automatically if accessible
            try {
                // Any failure in this block is swallowed, so an export whose public copy failed
                // still reports success.
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val publicSaveDir = File(downloadsDir, "GodHand_Saves")
                if (!publicSaveDir.exists()) publicSaveDir.mkdirs()
                
                val publicZip = File(publicSaveDir, zipFile.name)
                zipFile.copyTo(publicZip, overwrite = true)

                // Also copy raw Mcd001.ps2 as a secondary easy-access file if available
                val mainCard = rawCards.find { it.name.equals("Mcd001.ps2", ignoreCase = true) } ?: rawCards.firstOrNull()
                if (mainCard != null) {
                    // The fixed-name copy is replaced on every export, while the timestamped copy
                    // keeps one image per export.
                    mainCard.copyTo(File(publicSaveDir, "Mcd001.ps2"), overwrite = true)
                    mainCard.copyTo(File(publicSaveDir, "Mcd001_backup_$timestamp.ps2"), overwrite = true)
                }
            } catch (e: Exception) {
                // Secondary public copy failed, local app backup is kept
            }

            // On success the second value is the local archive path, not the public copy.
            return Pair(true, zipFile.absolutePath)
        } catch (e: Exception) {
            // The partly written archive is removed so it does not show up in listLocalBackups.
            zipFile.delete()
            return Pair(false, "Failed to export save: ${e.message}")
        }
    }

    /**
     * Instantly share the generated backup zip file
     */
    fun shareSaveZip(context: Context, zipFile: File) {
        try {
            // getUriForFile throws if the file is outside the paths configured for this authority;
            // the catch below then ends the share silently.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                zipFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "God Hand PS2 Save Backup")
                putExtra(Intent.EXTRA_TEXT, "God Hand PS2 static recomp save backup archive.")
                // This grants the receiving app read access to the content Uri for this share.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(shareIntent, "Share or Save Backup Archive")
            // NEW_TASK is needed because the Context passed in may not be an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Failed to launch share activity
        }
    }

    /**
     * Restore a zip archive or single memory card image back to app's internal memory card folder
     */
    fun importSaveFromZip(context: Context, uri: Uri): Pair<Boolean, String> {
        // A raw card is always written under this fixed name, whatever the source file was called.
        val memCardFile = File(context.filesDir, "Mcd001.ps2")
        val gameCacheDir = File(context.filesDir, "godhand_cache")
        val mc0Dir = File(gameCacheDir, "mc0")
        // Both cache directories are created before either branch writes into them.
        if (!gameCacheDir.exists()) gameCacheDir.mkdirs()
        if (!mc0Dir.exists()) mc0Dir.mkdirs()

        // Determine original file name to check extension
        var fileName: String? = null
        try {
            // The display name is read because a content Uri's path often does not contain the
            // real file name.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIdx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0) {
                        fileName = it.getString(nameIdx)
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore query error
        }

        // If the query gives no name (it threw or had no DISPLAY_NAME column), the Uri's last path
        // segment is used; any name not ending in .ps2 takes the zip branch.
        if (fileName == null) {
            fileName = uri.lastPathSegment ?: ""
        }

        // Check if raw .ps2 file
        if (fileName!!.endsWith(".ps2", ignoreCase = true)) {
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: return Pair(false, "Could not open selected memory card file stream.")
                // Any existing filesDir/Mcd001.ps2 is overwritten.
                input.use { stream ->
                    FileOutputStream(memCardFile).use { stream.copyTo(it) }
                }

                // Also copy to godhand_cache/Mcd001.ps2
                try {
                    // A failed cache copy is ignored, and the import still reports success.
                    memCardFile.copyTo(File(gameCacheDir, "Mcd001.ps2"), overwrite = true)
                } catch (ignored: Exception) {}

                // The size is shown in MiB, e.g. 8,650,752 bytes gives "8.25".
                val sizeMb = String.format(Locale.US, "%.2f", memCardFile.length() / (1024.0 * 1024.0))
                return Pair(true, "Successfully imported PS2 Memory Card ($sizeMb MB) to Mcd001.ps2!")
            } catch (e: Exception) {
                return Pair(false, "Memory card import failed: ${e.message}")
            }
        } else {
            // Assume it's a backup ZIP archive
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: return Pair(false, "Could not open selected save file stream.")

                var count = 0
                var importedRaw = false
                ZipInputStream(BufferedInputStream(input)).use { zipIn ->
                    var entry: ZipEntry? = zipIn.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            // Backslashes are normalised and leading slashes removed, e.g.
                            // "\mc0\Mcd001.ps2" becomes "mc0/Mcd001.ps2".
                            var entryName = entry.name.replace('\\', '/').trimStart('/')
                            
                            // If it's a .ps2 file inside archive, extract it directly into filesDir
                            if (entryName.endsWith(".ps2", ignoreCase = true)) {
                                // Card images are flattened to their bare name in filesDir, e.g.
                                // "mc0/Mcd002.ps2" becomes filesDir/Mcd002.ps2, so a zipped card
                                // keeps its own name.
                                val outFile = if (entryName.contains('/')) {
                                    File(context.filesDir, entryName.substringAfterLast('/'))
                                } else {
                                    File(context.filesDir, entryName)
                                }
                                // Reading from zipIn stops at the end of the current entry, so
                                // only this entry's bytes are copied.
                                FileOutputStream(outFile).use { zipIn.copyTo(it) }
                                
                                // Copy into godhand_cache
                                try {
                                    outFile.copyTo(File(gameCacheDir, outFile.name), overwrite = true)
                                } catch (ignored: Exception) {}
                                
                                // Once any card image is imported, importedRaw stays true and the
                                // final message drops the file count.
                                count++
                                importedRaw = true
                            } else {
                                // It's an extracted save file/folder structure
                                // Remove "mc0/" prefix if present
                                if (entryName.startsWith("mc0/", ignoreCase = true)) {
                                    // Removes the four characters of "mc0/", e.g.
                                    // "mc0/BASLUS-21503X/icon.sys" becomes
                                    // "BASLUS-21503X/icon.sys".
                                    entryName = entryName.substring(4)
                                }
                                
                                // Skip entries that would escape the target directories
                                if (entryName.split('/').none { it == ".." }) {
                                    val outFile = File(gameCacheDir, entryName)
                                    outFile.parentFile?.mkdirs()
                                    
                                    val outCacheMc0 = File(mc0Dir, entryName)
                                    outCacheMc0.parentFile?.mkdirs()
                                    
                                    // The entry is read fully into memory once so the same bytes
                                    // can be written to both godhand_cache and godhand_cache/mc0.
                                    val bytes = zipIn.readBytes()
                                    outFile.writeBytes(bytes)
                                    outCacheMc0.writeBytes(bytes)
                                    count++
                                }
                            }
                        }
                        // Each entry is closed before the next one is read, which moves past any
                        // bytes still unread.
                        zipIn.closeEntry()
                        entry = zipIn.nextEntry
                    }
                }

                if (count > 0) {
                    val msg = if (importedRaw) "PS2 memory card image restored!" else "$count save file(s) restored!"
                    return Pair(true, "Successfully imported save data: $msg")
                } else {
                    // Zero covers archives holding only directories or entries dropped for "..",
                    // as well as empty archives.
                    return Pair(false, "Selected ZIP contained no valid save files or .ps2 images.")
                }
            } catch (e: Exception) {
                // A failure part way through leaves the files already extracted in place.
                return Pair(false, "Import failed: ${e.message}")
            }
        }
    }

    /**
     * Directly restore a specific local backup zip to loaded storage
     */
    fun restoreBackup(context: Context, backupZip: File): Pair<Boolean, String> {
        // A file Uri goes through the same import; if the name query gives nothing, the fallback
        // takes the zip's name from the last path segment.
        val uri = Uri.fromFile(backupZip)
        return importSaveFromZip(context, uri)
    }
}
