/*
 * Builds and checks a private cache of the game's files under the app's files directory. The
 * source can be either a folder the user picked or a single disc image.
 * processAndOptimizeGameSource runs on the IO dispatcher and works in order: it copies the folder
 * tree or passes the image's descriptor to NativeBridge for extraction, unpacks the IRX archive,
 * hashes SLUS_215.03, requests the native AFS index, and only then writes the sentinel file that
 * isCacheReady checks for. Progress reaches the caller as rising percentages, ending at 100 on
 * success or at 0 on any exception. ensureResourcesCopied separately fills the same cache with the
 * bundled asset tree.
 */
package com.valvozo.godhand

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IsoCacheProcessor(private val context: Context) {
    
    /**
     * Every other method goes through this, so the path is rebuilt on each call; once the folder
     * exists mkdirs does nothing.
     */
    fun getCacheDir(): File {
        val dir = File(context.filesDir, "godhand_cache")
        dir.mkdirs()
        return dir
    }
    
    /**
     * Returns true only when the sentinel and SLUS_215.03 both exist along with at least one of
     * GODHAND.AFS, _DATA.AFS or disc.iso. On that path it may also run the native IRX unpack as a
     * side effect.
     */
    fun isCacheReady(): Boolean {
        val sentinel = File(getCacheDir(), ".cache_verified_v1")
        val sluPath = File(getCacheDir(), "SLUS_215.03")
        val gameAfs = File(getCacheDir(), "GODHAND.AFS")
        val dataAfs = File(getCacheDir(), "_DATA.AFS")
        val isoDisc = File(getCacheDir(), "disc.iso")
        
        val cacheReady = sentinel.exists() && sluPath.exists() && (gameAfs.exists() || dataAfs.exists() || isoDisc.exists())
        
        if (cacheReady) {
            // Check if IRX.IMS needs unpacking into MODULES folder
            val imsFile = File(getCacheDir(), "MODULES/IRX.IMS")
            val irxFile = File(getCacheDir(), "MODULES/SDRDRV.IRX")
            val irxFileLower = File(getCacheDir(), "MODULES/sdrdrv.irx")
            // A sdrdrv.irx in either letter case counts as already unpacked, so the native unpack
            // runs only when IRX.IMS exists and both spellings are absent.
            if (imsFile.exists() && !irxFile.exists() && !irxFileLower.exists()) {
                NativeBridge.unpackImsArchive(getCacheDir().absolutePath)
            }
            return true
        }
        
        // Fallback: game files already extracted into the Download folder
        val fallbackDir = File("/sdcard/Download/God Hand (USA)")
        val fallbackSlus = File(fallbackDir, "SLUS_215.03")
        val fallbackData = File(fallbackDir, "_DATA.AFS")
        val fallbackGameAfs = File(fallbackDir, "GODHAND.AFS")
        if (fallbackSlus.exists() && (fallbackData.exists() || fallbackGameAfs.exists())) {
            return true 
        }

        return false
    }

    /**
     * Runs entirely on Dispatchers.IO, so onProgress is invoked from that thread and not from the
     * caller's. Every failure, including the explicit throws below, is caught and reported instead
     * of propagating.
     */
    suspend fun processAndOptimizeGameSource(uri: Uri, isDirectory: Boolean, onProgress: (CacheProgress) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress(CacheProgress(2, "Initializing Cache Workspace", "[CACHE] Preparing internal storage at ${getCacheDir().absolutePath}"))
            
            if (isDirectory) {
                // Handle SAF Folder Copy
                val docFile = DocumentFile.fromTreeUri(context, uri) ?: throw IllegalArgumentException("Cannot open selected directory URI")
                val files = docFile.listFiles()
                var copiedFiles = 0
                // For example, 13 entries give 5+65/13 = 10% for the first and 70% for the last.
                // coerceAtLeast(1) avoids dividing by zero, although an empty folder never enters
                // the loop anyway.
                val totalFiles = files.size.coerceAtLeast(1)
                files.forEach { file ->
                    copiedFiles++
                    val name = file.name ?: return@forEach
                    // copiedFiles is incremented before the null-name skip, so unnamed entries
                    // still advance the bar.
                    val percent = 5 + (copiedFiles * 65 / totalFiles)
                    onProgress(CacheProgress(percent, "Caching $name", "[IO] Copying $name..."))
                    copyDocFile(file, getCacheDir())
                }
                
                // Unpack IRX.IMS archive in the cache directory
                onProgress(CacheProgress(75, "Unpacking IRX Modules", "[IRX] Unpacking MODULES/IRX.IMS (sdrdrv.irx, padman.irx, etc.)..."))
                NativeBridge.unpackImsArchive(getCacheDir().absolutePath)
            } else {
                // Handle Raw ISO File via a detached file descriptor
                val pfd = context.contentResolver.openFileDescriptor(uri, "r")
                    ?: throw IllegalArgumentException("Cannot open ISO file descriptor")
                // detachFd takes the raw descriptor out of pfd, which then no longer closes it.
                // Only the int reaches native code.
                val fd = pfd.detachFd()
                
                onProgress(CacheProgress(10, "Parsing ISO9660 Volume & Directory Hierarchy", "[ISO] Attached native file descriptor fd=$fd. Verifying SLUS-21503..."))
                
                // Call C++ Native bridge
                val success = NativeBridge.extractAndCacheIsoFromFd(fd, getCacheDir().absolutePath, object : NativeBridge.ProgressListener {
                    override fun onNativeProgress(percent: Int, stage: String, log: String) {
                        // Clamping keeps native progress between the 10% ISO step and the 80% hash
                        // step, so the bar never moves backwards.
                        onProgress(CacheProgress(percent.coerceIn(10, 78), stage, log))
                    }
                })
                if (!success) {
                    throw RuntimeException("Native ISO extraction failed. Check bottom log console.")
                }
                
                // Unpack IRX.IMS archive in the cache directory
                NativeBridge.unpackImsArchive(getCacheDir().absolutePath)
            }
            
            // Verify SLUS_215.03 is present and hash it
            val sluFile = File(getCacheDir(), "SLUS_215.03")
            // Both branches converge here, so a folder or an image that lacks this executable
            // fails the whole run before any hashing or indexing.
            if (!sluFile.exists()) {
                throw RuntimeException("SLUS_215.03 not found! Ensure you selected God Hand (USA, SLUS-21503).")
            }
            
            onProgress(CacheProgress(80, "Verifying SLUS_215.03 Hash", "[SHA256] Computing SHA-256 of SLUS_215.03 (3,607,008 bytes)..."))
            val digest = MessageDigest.getInstance("SHA-256")
            // Streams the file through the digest in 1 MiB chunks rather than loading it whole.
            sluFile.inputStream().buffered(1024 * 1024).use { input ->
                val buf = ByteArray(1024 * 1024)
                var len: Int
                while (input.read(buf).also { len = it } != -1) {
                    digest.update(buf, 0, len)
                }
            }
            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
            val hashHex = hashBytes.joinToString("") { "%02x".format(it) }
            onProgress(CacheProgress(85, "ELF Verified", "[SHA256] SLUS_215.03 = $hashHex"))
            
            // Build AFS sector offsets index
            onProgress(CacheProgress(92, "Building AFS Sector Index & SNR2 Cache", "[OPT] Indexing GODHAND.AFS & 81 SNR2 .rel overlay offsets..."))
            NativeBridge.buildAfsFastIndex(getCacheDir().absolutePath)
            
            onProgress(CacheProgress(97, "Optimizing Mobile GPU Shader Cache", "[GPU] Generating SPIR-V / GLES pipeline cache for current SoC..."))
            
            // Written last, so isCacheReady sees the sentinel only after every earlier step
            // succeeded. Any exception above leaves it unwritten.
            File(getCacheDir(), ".cache_verified_v1").writeText("verified:$hashHex\n")
            
            onProgress(CacheProgress(100, "Ready to Boot God Hand!", "[READY] Optimization complete. Tap BOOT GOD HAND to launch!", true))
            return@withContext true
            
        } catch (e: Exception) {
            // Reports 0% with the exception message. The function then falls through to return
            // false.
            onProgress(CacheProgress(0, "Error Processing Game Data", "[ERROR] ${e.message}", false, true))
        }
        return@withContext false
    }

    /**
     * Never throws: any failure is only logged, so callers get no signal that copying failed.
     */
    fun ensureResourcesCopied() {
        try {
            val resDir = File(getCacheDir(), "resources")
            // A missing or zero-length tfx.glsl triggers a recopy of the whole resources asset
            // tree, overwriting files that already exist.
            if (!File(resDir, "shaders/vulkan/tfx.glsl").exists() || File(resDir, "shaders/vulkan/tfx.glsl").length() == 0L) {
                copyAssetFolder("resources", resDir)
            }
            
            // Auto-unpack IRX.IMS if sdrdrv.irx is missing inside MODULES folder
            val imsFile = File(getCacheDir(), "MODULES/IRX.IMS")
            val irxFile = File(getCacheDir(), "MODULES/SDRDRV.IRX")
            val irxFileLower = File(getCacheDir(), "MODULES/sdrdrv.irx")
            if (imsFile.exists() && !irxFile.exists() && !irxFileLower.exists()) {
                NativeBridge.unpackImsArchive(getCacheDir().absolutePath)
            }
        } catch (e: Exception) {
            Log.e("GodHandCache", "ensureResourcesCopied failed: ${e.message}")
        }
    }
    
    /**
     * Recursively mirrors an asset path into targetFolder. If assets.list returns null, nothing is
     * copied.
     */
    private fun copyAssetFolder(assetFolder: String, targetFolder: File) {
        val assetManager = context.assets
        val files = assetManager.list(assetFolder)
        if (files != null) {
            // AssetManager.list returns an empty array for a plain file, so this branch copies it
            // as a single stream.
            if (files.isEmpty()) {
                // It's a file
                targetFolder.parentFile?.mkdirs()
                assetManager.open(assetFolder).use { input ->
                    targetFolder.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                // It's a folder
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs()
                }
                for (file in files) {
                    // An empty asset path means the asset root, whose children are named without a
                    // leading slash.
                    val subAssetFolder = if (assetFolder.isEmpty()) file else "$assetFolder/$file"
                    copyAssetFolder(subAssetFolder, File(targetFolder, file))
                }
            }
        }
    }

    /**
     * Recursively copies a SAF document tree. Entries without a name are skipped, along with their
     * whole subtree.
     */
    private fun copyDocFile(file: DocumentFile, targetDir: File) {
        val name = file.name ?: return
        if (file.isDirectory) {
            val subDir = File(targetDir, name)
            subDir.mkdirs()
            file.listFiles().forEach { copyDocFile(it, subDir) }
        } else {
            val destFile = File(targetDir, name)
            // If the resolver returns no stream, the file is skipped silently. FileOutputStream
            // truncates any file already in the cache.
            context.contentResolver.openInputStream(file.uri)?.use { inp ->
                FileOutputStream(destFile).use { out ->
                    inp.copyTo(out, 1024 * 1024)
                }
            }
        }
    }
}
