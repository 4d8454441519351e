/*
 * Runs the game full screen: a native renderer draws into a SurfaceView, and a
 * TouchControllerOverlay sits above it for on-screen controls. onCreate builds the settings,
 * haptics and views. surfaceChanged pushes every native option and hands the surface to
 * NativeBridge. onResume starts a Choreographer loop whose doFrame polls one packed native state
 * word each display frame. That word drives menu-touch mode, controller rumble and
 * performance-hint reports, and onPause stops the loop. Physical gamepad keys and axes are merged
 * into one shared button bitmask that is sent whole to native on every change. Quick save/load,
 * the in-game settings dialog, the quit dialog and the texture-folder picker round out the screen.
 */
package com.valvozo.godhand

import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PerformanceHintManager
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.valvozo.godhand.ui.SettingsDialog
import com.valvozo.godhand.ui.TouchControllerOverlay
import kotlin.concurrent.thread

/**
 * Also acts as the SurfaceHolder callback for its own SurfaceView, so the surface lifecycle
 * methods at the end of the class drive the native renderer.
 */
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    private lateinit var surfaceView: SurfaceView
    private lateinit var touchOverlay: TouchControllerOverlay
    private lateinit var settings: SettingsRepository
    private var inGameSettingsDialog: SettingsDialog? = null
    private val importSaveLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // Only the message half of the returned pair is used. It is shown to the user whether
            // the import succeeded or not.
            val (_, message) = SaveManager.importSaveFromZip(this, uri)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            // The dialog may already be closed, in which case the field is null and the refresh is
            // skipped.
            inGameSettingsDialog?.refreshActiveTab()
        }
    }
    /**
     * Kept so the same device listener registered in onCreate can be unregistered in onDestroy.
     */
    private var inputManager: InputManager? = null
    /**
     * Count and timestamp used by handleGlobalBackPressed to group back presses that fall within
     * 2500 ms of each other.
     */
    private var backPressCount = 0
    private var lastBackPressTimeMs = 0L

    // Haptic Feedback Core
    private lateinit var hapticController: HapticController
    /**
     * Last 16-bit motor word forwarded to the haptic controller; 0 means no game rumble is
     * running. Every place that cancels rumble resets it to 0, so the next non-zero word from
     * native counts as a change and is sent again.
     */
    private var lastGameMotorState = 0

    /**
     * Picks a folder of replacement textures. The SAF tree uri is turned into a plain file path,
     * because the native side is handed a directory string rather than a uri.
     */
    val textureFolderPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            try {
                // A failure to persist the read grant is ignored. Path resolution below does not
                // depend on the grant.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
            }

            // Null means none of the strategies in resolveRealPathFromUri produced a path, and the
            // user is sent to manual entry instead.
            val resolvedPath: String? = resolveRealPathFromUri(uri)

            if (resolvedPath != null) {
                settings.customTexturePath = resolvedPath
                settings.customTexturesEnabled = true
                // Saved settings and the native side are updated together, so the new folder takes
                // effect without waiting for the next surfaceChanged.
                NativeBridge.setCustomTextureDirectory(resolvedPath)
                
                Toast.makeText(this, "HD Texture Folder: $resolvedPath", Toast.LENGTH_LONG).show()
                // The dialog shows the stored path, so its active tab is redrawn to pick up the
                // new value.
                runOnUiThread { inGameSettingsDialog?.refreshActiveTab() }

                // Ask for All Files Access when it hasn't been granted yet
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From Android 11, a raw file path under shared storage is only readable with
                    // all-files access. Without it the stored path would not be usable, so the
                    // user is sent to grant it.
                    if (!Environment.isExternalStorageManager()) {
                        Toast.makeText(this, "Please grant All Files Access to load custom textures directly", Toast.LENGTH_LONG).show()
                        try {
                            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                            intent.data = Uri.parse("package:$packageName")
                            startActivity(intent)
                        } catch (e: Exception) {
                            try {
                                // Falls back to the general all-files-access settings screen when
                                // the per-app screen cannot be opened. If both fail, the path is
                                // still kept.
                                startActivity(Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                            } catch (e2: Exception) {
                            }
                        }
                    }
                }
            } else {
                // Reached when path resolution returns null.
                Toast.makeText(this, "Could not auto-resolve path. Please use 'EDIT PATH' to enter path directly.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Turns a content or file uri into an absolute filesystem path by trying a long chain of
     * strategies in order. The first one that yields a path wins. String patterns come first
     * (raw:, primary:, /storage/, /sdcard/, Downloads), then content-provider and MediaStore
     * queries, then a search by folder name, then a volume:path guess. Any unexpected throwable
     * makes the whole call return null.
     */
    private fun resolveRealPathFromUri(uri: Uri): String? {
        return try {
            var decoded = uri.toString()
            // Undoes up to three layers of percent-encoding and stops early once a pass changes
            // nothing. For example, "%253A" becomes "%3A" and then ":", so later substring checks
            // can see "primary:" or "raw:".
            for (i in 0 until 3) {
                val next = Uri.decode(decoded)
                if (next == decoded) break
                decoded = next
            }

            // A file uri already carries its path, so no document parsing is needed.
            if (uri.scheme == "file") {
                val p = uri.path
                if (!p.isNullOrBlank()) return p
            }

            // Document id comes from the tree id for tree uris, else from the document id, else
            // from the last path segment, else it is empty. Each lookup's exception is swallowed
            // so the next fallback runs.
            var docId = try {
                if (DocumentsContract.isTreeUri(uri)) {
                    DocumentsContract.getTreeDocumentId(uri)
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            } ?: try {
                DocumentsContract.getDocumentId(uri)
            } catch (e: Throwable) {
                null
            } ?: uri.lastPathSegment ?: ""

            // Decoded the same way as the full uri string, because document ids can themselves be
            // percent-encoded.
            for (i in 0 until 3) {
                val next = Uri.decode(docId)
                if (next == docId) break
                docId = next
            }

            // Strips tree/ and document/ prefixes, with or without a leading slash, repeatedly
            // until none remain. For example, "/tree/document/primary:Mods" becomes
            // "primary:Mods".
            var expand = true
            while (expand) {
                expand = false
                for (prefix in listOf("/tree/", "tree/", "/document/", "document/")) {
                    if (docId.startsWith(prefix)) {
                        docId = docId.substring(prefix.length)
                        expand = true
                    }
                }
            }

            // Some providers embed an absolute path after "raw:". It is returned directly.
            if (docId.contains("raw:")) {
                val rawPath = docId.substringAfter("raw:")
                if (rawPath.isNotBlank()) return rawPath
            }

            // Same raw: check on the decoded uri string. It is cut at the first '?' or '&' so
            // query parameters do not end up in the path.
            if (decoded.contains("raw:")) {
                val rawPath = decoded.substringAfter("raw:").substringBefore('?').substringBefore('&')
                if (rawPath.isNotBlank()) return rawPath
            }

            // "primary:" marks the primary shared volume. The text after it is a path relative to
            // that volume's root.
            val primaryPart = when {
                docId.contains("primary:") -> docId.substringAfter("primary:")
                decoded.contains("primary:") -> decoded.substringAfter("primary:")
                else -> null
            }

            if (primaryPart != null) {
                val relPath = primaryPart.substringBefore('?').substringBefore('&').trimStart(*charArrayOf())
                // For example, "primary:Games/Tex" gives File(storageRoot, "Games/Tex").
                // "primary:" alone gives the storage root itself.
                val storageRoot = Environment.getExternalStorageDirectory().absolutePath
                return if (relPath.isNotEmpty()) {
                    java.io.File(storageRoot, relPath).absolutePath
                } else {
                    storageRoot
                }
            }

            // The uri text itself contains an absolute /storage/ path, which is taken up to the
            // first '?' or '&'.
            if (decoded.contains("/storage/")) {
                return "/storage/" + decoded.substringAfter("/storage/").substringBefore('?').substringBefore('&')
            }
            // /sdcard/ paths are rewritten under /storage/emulated/0.
            if (decoded.contains("/sdcard/")) {
                val relPath = decoded.substringAfter("/sdcard/").substringBefore('?').substringBefore('&').trimStart(*charArrayOf())
                return "/storage/emulated/0/$relPath"
            }

            if (docId.startsWith("/storage/")) return docId
            if (docId.startsWith("/sdcard/")) {
                // Drops the 8-character "/sdcard/" prefix and puts the rest under
                // /storage/emulated/0.
                val relPath = docId.substring(8)
                return "/storage/emulated/0/$relPath"
            }

            // Both directories are also used by the name-based search further down.
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val externalRoot = Environment.getExternalStorageDirectory()

            // A bare "download" or "downloads" id, in any case, means the public Downloads folder
            // itself.
            if (docId.equals("download", ignoreCase = true) || docId.equals("downloads", ignoreCase = true)) {
                return downloadsDir.absolutePath
            }
            
            // "downloads:sub/dir" or "download/sub/dir" maps to that sub path inside the public
            // Downloads folder.
            if (docId.matches(Regex("^(download|downloads)[:/].*", RegexOption.IGNORE_CASE))) {
                val sub = docId.replaceFirst(Regex("^(download|downloads)[:/]", RegexOption.IGNORE_CASE), "").trimStart(*charArrayOf())
                return java.io.File(downloadsDir, sub).absolutePath
            }

            // Filled from provider queries. The display name later drives the name-based search;
            // the data column may hold an absolute path directly.
            var displayName: String? = null
            var dataPath: String? = null
            try {
                // For tree uris, the tree's root document is queried, since the tree uri itself is
                // not a document uri.
                val queryUri = if (DocumentsContract.isTreeUri(uri)) {
                    DocumentsContract.getTreeDocumentId(uri).let { treeDocId ->
                        DocumentsContract.buildDocumentUriUsingTree(uri, treeDocId)
                    }
                } else {
                    uri
                }
                // Only the first row is read. A missing column returns index -1 and leaves that
                // value null. Query failures are ignored so the later strategies still run.
                contentResolver.query(queryUri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1) {
                            displayName = cursor.getString(nameIndex)
                        }
                        val dataIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)
                        if (dataIndex != -1) {
                            dataPath = cursor.getString(dataIndex)
                        }
                    }
                }
            } catch (e: Throwable) {
            }

            try {
                // The legacy data column is accepted only if that file actually exists on disk.
                if (dataPath != null && dataPath!!.isNotBlank()) {
                    val f = java.io.File(dataPath!!)
                    if (f.exists()) return f.absolutePath
                }

                val numericPart = when {
                    docId.startsWith("") -> docId.substring(4)
                    docId.all { it.isDigit() } -> docId
                    else -> null
                }

                // Only an id that parses as a Long leads to MediaStore lookups. A null or
                // non-numeric value skips them.
                val id = numericPart?.toLongOrNull()
                if (id != null) {
                    val mediaUris = mutableListOf<Uri>()
                    // The Downloads collection exists only from Android 10. The generic external
                    // Files collection is tried on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        mediaUris.add(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id))
                    }
                    mediaUris.add(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id))

                    // Each collection is queried in turn. The first existing data path is
                    // returned, and a display name is taken from the first row that has one if
                    // none was found yet.
                    for (mediaUri in mediaUris) {
                        try {
                            contentResolver.query(mediaUri, arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                                if (cursor.moveToFirst()) {
                                    val dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                                    if (dataIdx != -1) {
                                        val path = cursor.getString(dataIdx)
                                        if (!path.isNullOrBlank()) {
                                            val f = java.io.File(path)
                                            if (f.exists()) return f.absolutePath
                                        }
                                    }
                                    if (displayName.isNullOrBlank()) {
                                        val nameIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                                        if (nameIdx != -1) {
                                            displayName = cursor.getString(nameIdx)
                                        }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                        }
                    }
                }
            } catch (e: Throwable) {
                // A throwable here ends the whole search with null instead of falling through to
                // the name-based search below.
                return null
            }

            try {
                // The leaf name is the provider's display name if known, else the last segment of
                // the document id after any ':' or '/'. For example, "primary:Mods/Tex" gives
                // "Tex".
                val cleanLeaf = displayName ?: docId.substringAfterLast(':').substringAfterLast('/').trim()
                // "tree" and "document" are uri path keywords rather than folder names, so they
                // are not searched for.
                if (cleanLeaf.isNotBlank() && cleanLeaf != "tree" && cleanLeaf != "document") {
                    val resolvedInDownloads = java.io.File(downloadsDir, cleanLeaf)
                    if (resolvedInDownloads.exists()) return resolvedInDownloads.absolutePath
                    val resolvedAtRoot = java.io.File(externalRoot, cleanLeaf)
                    if (resolvedAtRoot.exists()) return resolvedAtRoot.absolutePath
                    val resolvedDocs = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), cleanLeaf)
                    if (resolvedDocs.exists()) return resolvedDocs.absolutePath
                    // Directory searches run last because they walk the filesystem: up to 4 levels
                    // under Downloads and 3 under the storage root.
                    findDirectoryByName(downloadsDir, cleanLeaf, 4)?.let { return it.absolutePath }
                    findDirectoryByName(externalRoot, cleanLeaf, 3)?.let { return it.absolutePath }
                }

                // A "volume:relative" id such as one for a removable card is mapped to
                // /storage/<volume>/<relative>. A colon at index 0 is skipped because it leaves no
                // volume name.
                val colonIdx = docId.indexOf(':')
                if (colonIdx > 0) {
                    val volume = docId.substring(0, colonIdx)
                    val relPath = docId.substring(colonIdx + 1).trimStart(*charArrayOf())
                    if (volume.matches(Regex(""))) {
                        return "/storage/$volume/$relPath"
                    } else {
                        val candidate = java.io.File("/storage/$volume/$relPath")
                        if (candidate.exists()) return candidate.absolutePath
                    }
                }

                // Last resort: the decoded uri path itself, taken after "/document/raw:" or used
                // as is if it names an existing file.
                val rawDecodedPath = uri.path?.let { Uri.decode(it) }
                if (rawDecodedPath != null) {
                    val docIndex = rawDecodedPath.indexOf("/document/raw:")
                    if (docIndex != -1) {
                        // 14 is the length of "/document/raw:", so the substring starts at the
                        // embedded path.
                        return rawDecodedPath.substring(docIndex + 14)
                    }
                    
                    val candidate = java.io.File(rawDecodedPath)
                    if (candidate.exists()) return candidate.absolutePath
                }
            } catch (e: Throwable) {
            }

            // Every strategy failed.
            null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Depth-limited depth-first search for a directory by name. At each level it checks the
     * exact-name child first, then every child directory for a case-insensitive match before
     * recursing into it with one less depth. With maxDepth 1, only root's direct children are
     * examined, because the recursive call at depth 0 returns null immediately.
     */
    private fun findDirectoryByName(root: java.io.File, dirName: String, maxDepth: Int): java.io.File? {
        if (!root.exists() || !root.isDirectory || maxDepth <= 0) return null
        val child = java.io.File(root, dirName)
        if (child.exists() && child.isDirectory) return child
        // listFiles returns null for unreadable directories, which ends this branch of the search.
        val children = root.listFiles() ?: return null
        for (childDir in children) {
            if (childDir.isDirectory) {
                if (childDir.name.equals(dirName, ignoreCase = true)) return childDir
                val found = findDirectoryByName(childDir, dirName, maxDepth - 1)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * App-specific external "savestates" directory, falling back to internal files when external
     * storage is unavailable. It is created on demand before its path is passed to native.
     */
    fun getSaveStatesDir(): java.io.File {
        val dir = getExternalFilesDir("savestates") ?: java.io.File(filesDir, "savestates")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * The default slot is read from settings at call time, so on-screen and gamepad shortcuts
     * follow the currently chosen slot.
     */
    fun performQuickSave(slot: Int = settings.activeSaveStateSlot) {
        val path = getSaveStatesDir().absolutePath
        if (NativeBridge.saveState(slot, path)) {
            Toast.makeText(this, "⚡ Quick Saved (Slot $slot)", Toast.LENGTH_SHORT).show()
            // The dialog is refreshed so its slot list reflects the new save.
            inGameSettingsDialog?.refreshActiveTab()
        } else {
            Toast.makeText(this, "❌ Quick Save Failed (Slot $slot)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Any false result from native is reported as an empty slot.
     */
    fun performQuickLoad(slot: Int = settings.activeSaveStateSlot) {
        val path = getSaveStatesDir().absolutePath
        if (NativeBridge.loadState(slot, path)) {
            Toast.makeText(this, "⚡ Quick Loaded (Slot $slot)", Toast.LENGTH_SHORT).show()
            // The dialog closes after a successful load so play resumes at once. Its dismiss
            // listener clears the field and reapplies the overlay.
            inGameSettingsDialog?.dismiss()
        } else {
            Toast.makeText(this, "❌ Load Failed: Slot $slot is empty", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ADPF hint session state. Throttling fields limit reports to value changes or one report
     * every 250 ms.
     */
    private var adpfSession: PerformanceHintManager.Session? = null
    private var adpfInitialized = false
    private var lastReportedAdpfNanos: Long = -1L
    private var lastAdpfReportTimeNanos: Long = 0L

    /**
     * Six ints filled by NativeBridge.getMenuDebugInfo while a menu is active. The lastMenuDebug
     * fields hold the previous frame's copy; -1 means none yet.
     */
    private val menuDebugInfo = IntArray(6)
    private var lastDebugBoxesVisible = false
    private var lastMenuDebug0 = -1
    private var lastMenuDebug1 = -1
    private var lastMenuDebug2 = -1
    private var lastMenuDebug3 = -1
    private var lastMenuDebug4 = -1
    private var lastMenuDebug5 = -1

    // Packed frame state: bits 0-20 menu/cutscene flags, bits 21-36 rumble motors,
    // bits 37-62 frame work time in microseconds.
    private val frameCallback = object : Choreographer.FrameCallback {
        // Runs once per display frame and reposts itself. All per-frame work is in one try block,
        // so a native or haptic error drops that frame's work but does not stop the loop.
        override fun doFrame(frameTimeNanos: Long) {
            // Stops the loop once the activity is going away. Returning without reposting ends it.
            if (isFinishing || isDestroyed) return

            try {
                // Rumble is disabled while the settings dialog is open, as well as by either
                // vibration setting. The same flag is passed to native when polling.
                val activeHapticsEnabled = settings.vibrationEnabled && settings.inGameVibrationEnabled && inGameSettingsDialog == null
                val frameState = NativeBridge.pollFrameState(activeHapticsEnabled)
                // Keeps only the low 21 flag bits. Bits 0–15 form the menu mask tested below.
                val stateBits = (frameState and 0x1FFFFFL).toInt()

                val menuMask = stateBits and 0xFFFF
                // Even with a non-zero menu mask, this flag keeps menu touch off.
                val menuSuppressed = (stateBits and NativeBridge.FLAG_LIVE_ROULETTE) != 0

                // Menu and cutscene touch modes are mutually exclusive, and menu wins. Both need
                // menuDirectTouchEnabled.
                val isMenu = settings.menuDirectTouchEnabled && menuMask != 0 && !menuSuppressed
                val isCutscene = settings.menuDirectTouchEnabled && !isMenu && (stateBits and NativeBridge.FLAG_CUTSCENE_ACTIVE) != 0
                // Captured before the update so the code can tell a frame that just entered menu
                // mode from one that stayed in it.
                val wasActive = touchOverlay.isMenuTouchActive

                touchOverlay.isMenuTouchActive = isMenu
                touchOverlay.isCutsceneTouchActive = isCutscene

                if (isMenu) {
                    NativeBridge.getMenuDebugInfo(menuDebugInfo)
                    val showDebug = settings.showMenuDebugBoxes
                    val m0 = menuDebugInfo[0]
                    val m1 = menuDebugInfo[1]
                    val m2 = menuDebugInfo[2]
                    val m3 = menuDebugInfo[3]
                    val m4 = menuDebugInfo[4]
                    val m5 = menuDebugInfo[5]

                    // With debug boxes on, the overlay is redrawn when they first appear or any of
                    // the six values changes. With them off, it is redrawn once to erase boxes
                    // that were visible, or when m0 moves to or from the value 2.
                    val needsDebugInval = if (showDebug) {
                        !lastDebugBoxesVisible ||
                        m0 != lastMenuDebug0 || m1 != lastMenuDebug1 ||
                        m2 != lastMenuDebug2 || m3 != lastMenuDebug3 ||
                        m4 != lastMenuDebug4 || m5 != lastMenuDebug5
                    } else {
                        if (lastDebugBoxesVisible) {
                            true
                        } else {
                            val isCount2Current = (m0 == 2)
                            val isCount2Last = (lastMenuDebug0 == 2)
                            isCount2Current != isCount2Last
                        }
                    }

                    lastDebugBoxesVisible = showDebug
                    lastMenuDebug0 = m0
                    lastMenuDebug1 = m1
                    lastMenuDebug2 = m2
                    lastMenuDebug3 = m3
                    lastMenuDebug4 = m4
                    lastMenuDebug5 = m5

                    // No redraw on the first menu frame. The change of isMenuTouchActive on that
                    // frame is left to the overlay itself.
                    if (wasActive && needsDebugInval) {
                        touchOverlay.postInvalidate()
                    }
                } else {
                    // Resetting m0 to the -1 sentinel on leaving a menu means re-entering with m0
                    // at 2 counts as a change.
                    if (wasActive) {
                        lastMenuDebug0 = -1
                    }
                }

                // Rumble follows native motor bits only during gameplay. Menus or disabled haptics
                // stop it once, and only if something was running.
                if (activeHapticsEnabled && !isMenu) {
                    // 16 motor bits start at bit 21 of the packed word.
                    val packedMotors = ((frameState ushr 21) and 0xFFFFL).toInt()
                    if (packedMotors != lastGameMotorState) {
                        lastGameMotorState = packedMotors
                        hapticController.updateGameRumble(packedMotors)
                    }
                } else {
                    if (lastGameMotorState != 0) {
                        lastGameMotorState = 0
                        hapticController.cancelGameRumble()
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ensureAdpfSession()
                    // 26 bits of frame work time in microseconds start at bit 37. For example, 12
                    // 000 µs becomes 12 000 000 ns.
                    val bits = frameState ushr 37
                    val computedNs = (bits and 0x3FFFFFFL) * 1000L
                    
                    if (computedNs > 0L) {
                        // Reported durations are never below 30 ms. A 12 ms frame is reported as
                        // 30 000 000 ns.
                        val safeFrameNs = maxOf(computedNs, 30_000_000L)
                        
                        // A report is sent when the value changes, or every 250 ms while it stays
                        // the same, so the hint session keeps receiving data.
                        val shouldReport = if (safeFrameNs != lastReportedAdpfNanos) true else {
                            val timeSinceLastReport = frameTimeNanos - lastAdpfReportTimeNanos
                            timeSinceLastReport >= 250_000_000L
                        }
                        
                        if (shouldReport) {
                            lastReportedAdpfNanos = safeFrameNs
                            lastAdpfReportTimeNanos = frameTimeNanos
                            try {
                                adpfSession?.reportActualWorkDuration(safeFrameNs)
                            } catch (e: Throwable) {
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }

            // Reposted only while the activity is alive. onPause also removes any pending
            // callback.
            if (!isFinishing && !isDestroyed) {
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    /**
     * Creates the performance hint session once. If native has no thread ids yet, the flag stays
     * false and the next frame tries again.
     */
    private fun ensureAdpfSession() {
        if (adpfInitialized) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return

        val tids = NativeBridge.getPerformanceThreadIds()
        if (tids.isEmpty()) return

        try {
            val manager = getSystemService(PerformanceHintManager::class.java)
            // The 33 333 333 ns target is one frame at 30 fps. A null manager or session still
            // marks setup done, so no session is reported to.
            adpfSession = manager?.createHintSession(tids, 33_333_333L)
            // Not reached when createHintSession throws, so a throwing setup is retried every
            // frame.
            adpfInitialized = true
        } catch (e: Throwable) {
        }
    }

    /**
     * Asks the system for a 60 Hz display mode: one within 0.5 Hz of 60 if the display lists it,
     * plus a preferred rate on Android 11+. Any failure leaves the current mode.
     */
    @Suppress("DEPRECATION")
    private fun enforceSixtyHzDisplayMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val lp = window.attributes
                lp.preferredRefreshRate = 60f
                try {
                    val modes = display?.supportedModes ?: arrayOf()
                    val mode60 = modes.find { Math.abs(it.refreshRate - 60f) < 0.5f }
                    if (mode60 != null) {
                        lp.preferredDisplayModeId = mode60.modeId
                    }
                } catch (e: Throwable) {
                }
                // From Android 14, the window is also asked not to raise the frame rate on touch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    lp.setFrameRateBoostOnTouchEnabled(false)
                }
                // Window attributes are copied out, so the changes apply only once the modified
                // object is assigned back.
                window.attributes = lp
            } else {
                // Before Android 11, the mode comes from the default display, and the window only
                // changes if a 60 Hz mode exists.
                val modes = windowManager.defaultDisplay.supportedModes
                val mode60 = modes.find { Math.abs(it.refreshRate - 60f) < 0.5f }
                if (mode60 != null) {
                    val lp = window.attributes
                    lp.preferredDisplayModeId = mode60.modeId
                    window.attributes = lp
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The order matters: settings must exist before the haptic controller, the overlay and
     * checkConnectedControllers read them, and the overlay must exist before the controller check
     * sets its visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the game show over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        enforceSixtyHzDisplayMode()

        // Runs before settings are created, at the start of onCreate.
        IsoCacheProcessor(this).ensureResourcesCopied()

        settings = SettingsRepository(this)

        // Initialize Haptic Driver Configuration
        hapticController = HapticController(this)
        hapticController.updateConfig(
            master = settings.vibrationEnabled,
            touch = settings.touchVibrationEnabled,
            inGame = settings.inGameVibrationEnabled,
            strengthPercent = settings.vibrationStrength
        )

        val rootLayout = FrameLayout(this)
        surfaceView = SurfaceView(this).also {
            it.holder.addCallback(this)
        }
        touchOverlay = TouchControllerOverlay(this).apply {
            // The overlay gets this activity's haptic controller, so touch and game vibration
            // share one controller.
            hapticController = this@GameActivity.hapticController // Inject Physical Driver
            applySettings(settings)
            onExitClicked = { showQuitConfirmationDialog() }
            onSettingsClicked = { showInGameSettingsDialog() }
            onQuickSaveClicked = { performQuickSave() }
            onQuickLoadClicked = { performQuickLoad() }
            // On-screen back is sent straight to the native menu handler, bypassing the quit logic
            // in handleGlobalBackPressed.
            onBackTriggered = { NativeBridge.onMenuBackPressed() }
            // Saving a custom layout in edit mode writes it through to settings.
            onSaveEditLayout = { buttonLayout -> settings.saveCustomButtonLayout(buttonLayout) }
        }

        rootLayout.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        rootLayout.addView(touchOverlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(rootLayout)

        hideSystemUI()

        inputManager = getSystemService(Context.INPUT_SERVICE) as? InputManager
        inputManager?.registerInputDeviceListener(inputDeviceListener, null)
        // Initial check on launch. The listener registered above repeats it whenever a device is
        // added, removed or changed.
        checkConnectedControllers()

        // Routes the system back gesture through the same handler as the hardware BACK key in
        // onKeyDown.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleGlobalBackPressed()
            }
        })
    }

    /**
     * Edit mode is left first, saving the layout. Then an active native menu gets the back press.
     * Otherwise the quit confirmation opens.
     */
    private fun handleGlobalBackPressed() {
        if (touchOverlay.isEditMode) {
            touchOverlay.exitEditMode(true)
            return
        }
        if (touchOverlay.isMenuTouchActive) {
            NativeBridge.onMenuBackPressed()
            return
        }
        // Presses within 2500 ms of the previous one raise the count; a slower press restarts it
        // at 1. Both outcomes open the quit dialog.
        val now = System.currentTimeMillis()
        if (now - lastBackPressTimeMs < 2500) {
            backPressCount++
        } else {
            backPressCount = 1
        }
        lastBackPressTimeMs = now
        if (backPressCount >= 2) {
            backPressCount = 0
            showQuitConfirmationDialog()
        } else {
            showQuitConfirmationDialog()
        }
    }

    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) { checkConnectedControllers() }
        override fun onInputDeviceRemoved(deviceId: Int) { checkConnectedControllers() }
        override fun onInputDeviceChanged(deviceId: Int) { checkConnectedControllers() }
    }

    /**
     * controllerMode 1 always shows touch controls and 2 always hides them. Any other mode hides
     * them only when a physical gamepad is connected and auto-hide is on.
     */
    private fun checkConnectedControllers() {
        if (settings.controllerMode == 1) {
            touchOverlay.showTouchControls = true
            return
        }
        if (settings.controllerMode == 2) {
            touchOverlay.showTouchControls = false
            return
        }

        var externalControllerFound = false
        for (deviceId in InputDevice.getDeviceIds()) {
            val dev = InputDevice.getDevice(deviceId) ?: continue
            val sources = dev.sources
            // Virtual devices are excluded, so only physical controllers that report gamepad or
            // joystick sources count.
            if (!dev.isVirtual && ((sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD) ||
                        (sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK))) {
                externalControllerFound = true
                break
            }
        }
        
        touchOverlay.showTouchControls = !(externalControllerFound && settings.autoHideTouchOnGamepad)
    }

    /**
     * Opens the in-game settings dialog on the UI thread. While the field is non-null, doFrame
     * keeps rumble off.
     */
    private fun showInGameSettingsDialog() {
        if (isFinishing || isDestroyed) return
        
        // Stop in-game rumble while the settings menu is open
        lastGameMotorState = 0
        // Rumble is stopped right away rather than waiting for the next frame's check.
        hapticController.cancelGameRumble()

        runOnUiThread {
            // onSettingsSaved pushes the updated values into the overlay, controller visibility
            // and native audio, roulette and texture settings, so they apply without restarting
            // the surface.
            val dialog = SettingsDialog(
                context = this,
                settings = settings,
                isInGame = true,
                onEditLayout = { touchOverlay.startEditMode(); hideSystemUI() },
                onImportSavePicker = { importSaveLauncher.launch(arrayOf("*/*")) },
                onSelectTexturesPicker = { textureFolderPickerLauncher.launch(null) },
                onQuickSaveClicked = { slot -> performQuickSave(slot) },
                onQuickLoadClicked = { slot -> performQuickLoad(slot) },
                onSettingsSaved = {
                    touchOverlay.applySettings(settings)
                    checkConnectedControllers()
                    NativeBridge.setAudioChannelVolumes(
                        settings.masterVolume,
                        settings.bgmVolume,
                        settings.sfxVolume,
                        settings.voiceVolume
                    )
                    NativeBridge.setRouletteTimerDouble(settings.rouletteTimerDouble)
                    if (settings.customTexturesEnabled) {
                        if (settings.customTexturePath.isNotBlank()) {
                            NativeBridge.setCustomTextureDirectory(settings.customTexturePath)
                        } else {
                            NativeBridge.setCustomTextureDirectory("")
                        }
                    } else {
                        NativeBridge.setCustomTextureDirectory("")
                    }
                    hideSystemUI()
                }
            )
            // Clearing the field re-enables rumble in doFrame and lets later callbacks skip the
            // closed dialog.
            dialog.setOnDismissListener {
                inGameSettingsDialog = null
                touchOverlay.applySettings(settings)
                hideSystemUI()
            }
            dialog.show()
            // Assigned after show(), inside the posted block. Until then, refresh calls find no
            // dialog.
            inGameSettingsDialog = dialog
        }
    }

    /**
     * Builds the quit dialog by hand in code. CANCEL only closes it and restores immersive mode;
     * QUIT TO MENU closes it and ends the process through handleExitToMenu.
     */
    private fun showQuitConfirmationDialog() {
        if (isFinishing || isDestroyed) return

        runOnUiThread {
            val d = Dialog(this)
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            d.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            d.window?.setGravity(Gravity.CENTER)

            val density = resources.displayMetrics.density
            val screenWidth = resources.displayMetrics.widthPixels
            // Width is 55% of the screen, clamped to 320–520 dp. For example, a 1080 px screen at
            // density 2.625 gives 594 px, which is raised to the 840 px minimum.
            val dialogWidth = (screenWidth * 0.55f).toInt().coerceIn((320 * density).toInt(), (520 * density).toInt())

            val mainLayout = LinearLayout(this)
            mainLayout.orientation = LinearLayout.VERTICAL
            mainLayout.setBackgroundResource(R.drawable.dialog_god_hand_bg)
            val pad = (24 * density).toInt()
            val padHalf = (20 * density).toInt()
            mainLayout.setPadding(pad, padHalf, pad, padHalf)
            mainLayout.layoutParams = LinearLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

            val title = TextView(this).apply {
                text = "⚔ QUIT TO MAIN MENU?"
                textSize = 17f
                setTextColor(0xFFF59E0B.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }

            val msg = TextView(this).apply {
                text = "Are you sure you want to end your current fight and return to the main menu?"
                textSize = 13.5f
                setTextColor(0xFFE2E8F0.toInt())
                setPadding(0, (10 * density).toInt(), 0, padHalf)
            }

            val buttonRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            val cancelBtn = Button(this).apply {
                text = "CANCEL"
                textSize = 13f
                setTextColor(0xFFCBD5E1.toInt())
                setBackgroundResource(R.drawable.btn_god_hand_secondary)
                setOnClickListener {
                    d.dismiss()
                    hideSystemUI()
                }
            }

            val quitBtn = Button(this).apply {
                text = "QUIT TO MENU"
                textSize = 13f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundResource(R.drawable.btn_god_hand_primary)
                setOnClickListener {
                    d.dismiss()
                    handleExitToMenu()
                }
            }

            val paramsCancel = LinearLayout.LayoutParams(0, (48 * density).toInt(), 1f).apply {
                val gap = (8 * density).toInt()
                setMargins(0, 0, gap, 0)
            }
            buttonRow.addView(cancelBtn, paramsCancel)

            // Weights of 1 and 1.2 make the quit button slightly wider than cancel in the shared
            // row.
            val paramsQuit = LinearLayout.LayoutParams(0, (48 * density).toInt(), 1.2f).apply {
                val gap = (8 * density).toInt()
                setMargins(gap, 0, 0, 0)
            }
            buttonRow.addView(quitBtn, paramsQuit)

            mainLayout.addView(title)
            mainLayout.addView(msg)
            mainLayout.addView(buttonRow)

            d.setContentView(mainLayout)
            // Any dismissal, including back or outside taps, restores immersive mode.
            d.setOnDismissListener {
                hideSystemUI()
            }
            d.show()
        }
    }

    /**
     * Stops haptics and mutes audio, then finishes and kills the process, so the next launch
     * starts in a new process.
     */
    private fun handleExitToMenu() {
        lastGameMotorState = 0
        hapticController.release()
        
        NativeBridge.setAudioMuted(true)
        finish()
        Process.killProcess(Process.myPid())
    }

    /**
     * True when the source includes every bit of the gamepad source or of the joystick source.
     */
    private fun isGamepadEvent(source: Int): Boolean {
        return (source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD) ||
               (source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK)
    }

    /**
     * Last stick values, kept so key events can resend the full pad state, since updatePadState
     * always takes buttons and both sticks together.
     */
    private var physicalLx = 0f
    private var physicalLy = 0f
    private var physicalRx = 0f
    private var physicalRy = 0f
    /**
     * Combined button bitmask sent to native. Key events and axis events both write into it.
     */
    private var physicalPadMask = 0
    /**
     * Bits that the HAT axes and analog triggers set on the last motion event. Only these are
     * replaced on the next motion event.
     */
    private var physicalAxisMask = 0

    /**
     * Converts one gamepad motion event into stick values and axis-driven button bits. It sends
     * the merged state to native and consumes the event.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val source = event.source
        
        if (isGamepadEvent(source)) {
            // Capture Physical Left/Right Sticks
            physicalLx = event.getAxisValue(MotionEvent.AXIS_X).coerceIn(-1f, 1f)
            // Values within 0.12 of centre become 0 so a resting stick sends no drift.
            physicalLy = event.getAxisValue(MotionEvent.AXIS_Y).coerceIn(-1f, 1f)
            if (Math.abs(physicalLx) < 0.12f) physicalLx = 0f
            if (Math.abs(physicalLy) < 0.12f) physicalLy = 0f

            // The right stick is read from Z/RZ first. If both are exactly 0 it is read from RX/RY
            // instead, since controllers differ in which pair they use.
            var rx = event.getAxisValue(MotionEvent.AXIS_Z)
            var ry = event.getAxisValue(MotionEvent.AXIS_RZ)
            if (rx == 0f && ry == 0f) {
                rx = event.getAxisValue(MotionEvent.AXIS_RX)
                ry = event.getAxisValue(MotionEvent.AXIS_RY)
            }
            if (Math.abs(rx) < 0.12f) rx = 0f
            if (Math.abs(ry) < 0.12f) ry = 0f
            physicalRx = rx.coerceIn(-1f, 1f)
            physicalRy = ry.coerceIn(-1f, 1f)

            // Map Physical D-Pad Directionals (HAT axes) to bitmask
            val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
            // HAT directions use the same bits as the D-pad keys in mapKeyCodeToMask (left 128,
            // right 32, up 16, down 64). Triggers pressed past half use the L2/R2 bits 256 and
            // 512.
            var newMask = 0
            if (hatX < -0.5f) newMask = newMask or 128
            if (hatX > 0.5f) newMask = newMask or 32
            if (hatY < -0.5f) newMask = newMask or 16
            if (hatY > 0.5f) newMask = newMask or 64

            // Map Analog Triggers (LT/RT)
            val lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER)
            val rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER)
            if (lt > 0.5f) newMask = newMask or 256
            if (rt > 0.5f) newMask = newMask or 512

            // Replace the D-pad/trigger bits that the axes set last time; bits held by keys stay
            physicalPadMask = (physicalPadMask and physicalAxisMask.inv()) or newMask
            physicalAxisMask = newMask
            // For example, with A held (16384) and the HAT pushed left, the mask is 16384 | 128.
            // Releasing the HAT clears only 128 and leaves 16384 set.
            NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Hardware BACK always goes to the shared back handler. Gamepad keys update the button mask;
     * other keys go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleGlobalBackPressed()
            return true
        }

        if (event != null && isGamepadEvent(event.source)) {
            // With SELECT (bit 1) held, L1 quick saves and R1 quick loads, and neither sets its
            // own button bit.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 && (physicalPadMask and 1) != 0) {
                performQuickSave(settings.activeSaveStateSlot)
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 && (physicalPadMask and 1) != 0) {
                performQuickLoad(settings.activeSaveStateSlot)
                return true
            }

            // Unmapped keys give 0 and fall through to super, so the system still sees them.
            val mask = mapKeyCodeToMask(keyCode)
            if (mask != 0) {
                physicalPadMask = physicalPadMask or mask
                NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Clears a released gamepad button's bit and resends the full pad state.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && isGamepadEvent(event.source)) {
            // The SELECT combos ran on key down; their release is only consumed
            if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 && (physicalPadMask and 1) != 0) {
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_R1 && (physicalPadMask and 1) != 0) {
                return true
            }

            val mask = mapKeyCodeToMask(keyCode)
            if (mask != 0) {
                physicalPadMask = physicalPadMask and mask.inv()
                NativeBridge.updatePadState(physicalPadMask, physicalLx, physicalLy, physicalRx, physicalRy)
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Settings are reloaded and reapplied before audio is unmuted and the frame loop is restarted.
     */
    override fun onResume() {
        super.onResume()
        enforceSixtyHzDisplayMode()
        hideSystemUI()
        settings.reload()
        touchOverlay.applySettings(settings)
        checkConnectedControllers()
        NativeBridge.setAudioMuted(false)
        NativeBridge.setAudioChannelVolumes(
            settings.masterVolume,
            settings.bgmVolume,
            settings.sfxVolume,
            settings.voiceVolume
        )
        // Starts the per-frame polling loop; doFrame keeps it going by reposting itself.
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Stopping the frame loop here means no polling or rumble updates while paused. Any rumble
     * already started is cancelled explicitly.
     */
    override fun onPause() {
        super.onPause()
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        lastGameMotorState = 0
        hapticController.cancelAll()
        NativeBridge.setAudioMuted(true)
    }

    /**
     * Repeats the pause cleanup. Haptics and audio end up stopped even if the pause cleanup did
     * not run.
     */
    override fun onStop() {
        super.onStop()
        lastGameMotorState = 0
        hapticController.cancelAll()
        NativeBridge.setAudioMuted(true)
    }

    /**
     * Releases the device listener and the haptic controller.
     */
    override fun onDestroy() {
        super.onDestroy()
        inputManager?.unregisterInputDeviceListener(inputDeviceListener)
        lastGameMotorState = 0
        hapticController.release()
        NativeBridge.setAudioMuted(true)
        // Only a real finish kills the process. A destroy for a configuration change leaves the
        // process alive.
        if (isFinishing) {
            Process.killProcess(Process.myPid())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    /**
     * Draws into the display cutout and hides the system bars, which return briefly on a swipe. It
     * is called again after dialogs close and on focus gain, because those can bring the bars
     * back.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edge cutout mode exists from Android 9.
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ uses the insets controller. Older versions use the deprecated
            // immersive-sticky flags.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Returns the first candidate su path that exists as a file, or null. A path whose check
     * throws is skipped.
     */
    private fun findSuBinaryPath(): String? {
        val paths = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/data/adb/magisk/su",
            "",
            "",
            "/debug_ramdisk/su"
        )
        for (path in paths) {
            try {
                if (java.io.File(path).exists()) {
                    return path
                }
            } catch (e: Throwable) {
            }
        }
        return null
    }

    /**
     * Asks for a fixed 60 fps on the new surface. Android 11+ is required for setFrameRate.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                holder.surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Runs on every size or format change. Each call reapplies the frame rate, pushes all native
     * options, passes the surface to NativeBridge.onSurfaceCreated and starts another affinity
     * thread.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                holder.surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS)
            } catch (e: Throwable) {
            }
        }
        // Intent extras override saved settings, which serve as defaults for each value.
        val rendererIdx = intent.getIntExtra("rendererIdx", settings.rendererIdx)
        val potato = intent.getBooleanExtra("ultraPotatoMode", settings.ultraPotatoMode)
        var resolutionIdx = intent.getIntExtra("resolutionIdx", settings.resolutionIdx)
        // Resolution index 0 is used only in potato mode; otherwise it is raised to 1.
        if (!potato && resolutionIdx == 0) resolutionIdx = 1
        val aspectIdx = intent.getIntExtra("aspectIdx", settings.aspectIdx)
        val fpsIdx = intent.getIntExtra("fpsIdx", settings.fpsIdx)
        val frameskipIdx = intent.getIntExtra("frameskipIdx", settings.frameskipIdx)
        val hudLayoutIdx = intent.getIntExtra("hudLayoutIdx", settings.hudLayoutIdx)
        // All native configuration calls come before NativeBridge.onSurfaceCreated below.
        NativeBridge.setHudLayout(hudLayoutIdx)

        NativeBridge.setUltraPotatoMode(potato)

        val cacheDirPath = java.io.File(filesDir, "godhand_cache").absolutePath
        NativeBridge.setGameCacheDirectory(cacheDirPath)

        try {
            // The patch asset is optional. If it is missing or unreadable, the error is swallowed
            // and no patch data is sent.
            assets.open("patches/uncensor_usa.xdelta").use { stream ->
                NativeBridge.setUncensorPatchData(stream.readBytes())
            }
        } catch (e: Throwable) {
        }

        // Pushes cheat settings to native before the surface call, alongside the audio and texture
        // settings below.
        settings.syncCheatsToNative()

        NativeBridge.setAudioChannelVolumes(
            settings.masterVolume,
            settings.bgmVolume,
            settings.sfxVolume,
            settings.voiceVolume
        )
        NativeBridge.setAudioConfig(settings.audioSchedulingIdx, settings.audioBufferSizeIdx)
        NativeBridge.setSpikeLoggingEnabled(settings.perfSpikeLoggingEnabled)
        NativeBridge.setRouletteTimerDouble(settings.rouletteTimerDouble)
        
        // An empty directory string is sent when custom textures are off or no path is stored.
        if (settings.customTexturesEnabled) {
            if (settings.customTexturePath.isNotBlank()) {
                NativeBridge.setCustomTextureDirectory(settings.customTexturePath)
            } else {
                NativeBridge.setCustomTextureDirectory("")
            }
        } else {
            NativeBridge.setCustomTextureDirectory("")
        }

        // Hands the surface and the chosen renderer, resolution, aspect, fps and frameskip indices
        // to native.
        NativeBridge.onSurfaceCreated(holder.surface, width, height, rendererIdx, resolutionIdx, aspectIdx, fpsIdx, frameskipIdx)

        // Background daemon thread that applies root-only CPU tuning. It does nothing when no su
        // binary is found.
        thread(isDaemon = true, name = "RootAffinityOptimizer") {
            try {
                Thread.sleep(1500) // Wait for the native worker threads to start
                // Without an su binary the thread just ends.
                val suPath = findSuBinaryPath() ?: return@thread
                val tids = NativeBridge.getPerformanceThreadIds()
                val myPid = Process.myPid()
                
                val affinityCmds = StringBuilder()
                // For every CPU, sets the performance governor and raises the minimum frequency to
                // the maximum. Errors are sent to /dev/null so missing nodes do not stop the
                // chain.
                affinityCmds.append("for c in /sys/devices/system/cpu/cpu[0-9]*; do echo performance > \$c/cpufreq/scaling_governor 2>/dev/null; cat \$c/cpufreq/cpuinfo_max_freq > \$c/cpufreq/scaling_min_freq 2>/dev/null; done; ")
                affinityCmds.append("echo 0 > /proc/ppm/enabled 2>/dev/null; ")
                affinityCmds.append("echo 0 > /proc/gpufreq/gpufreq_opp_freq 2>/dev/null; ")
                // Moves this process into the top-app cpuset.
                affinityCmds.append("echo $myPid > /dev/cpuset/top-app/tasks 2>/dev/null; ")
                
                if (tids.isNotEmpty()) {
                    // taskset masks are hexadecimal CPU bitmasks. The first four thread ids are
                    // pinned to CPUs 3, 2, 1 and 0 one each, and the fifth to CPUs 4–7 (f0).
                    // Non-positive ids are skipped.
                    if (tids[0] > 0) affinityCmds.append("taskset -p 8 ${tids[0]} 2>/dev/null; ")
                    if (tids.size > 1 && tids[1] > 0) affinityCmds.append("taskset -p 4 ${tids[1]} 2>/dev/null; ")
                    if (tids.size > 2 && tids[2] > 0) affinityCmds.append("taskset -p 2 ${tids[2]} 2>/dev/null; ")
                    if (tids.size > 3 && tids[3] > 0) affinityCmds.append("taskset -p 1 ${tids[3]} 2>/dev/null; ")
                    if (tids.size > 4 && tids[4] > 0) affinityCmds.append("taskset -p f0 ${tids[4]} 2>/dev/null; ")
                }
                
                // The whole command string is passed to su as one argument, and the thread waits
                // for it to finish before logging.
                val proc = Runtime.getRuntime().exec(arrayOf(suPath, "", affinityCmds.toString()))
                proc.waitFor()
                Log.i("GodHandAffinity", "Root performance governor, PPM bypass & thread affinity locked via $suPath (threads: ${tids.size})")
            } catch (e: Exception) {
                Log.w("GodHandAffinity", "Root affinity enforcement skipped: ${e.message}")
            }
        }
    }

    /**
     * Tells native the surface is gone; the next surfaceChanged hands it a new one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { NativeBridge.onSurfaceDestroyed() }

    /**
     * Maps gamepad keys to button bits in the same bit space as the HAT and trigger bits from
     * onGenericMotionEvent. L2/R2 keys share 256/512 with the analog triggers. Any other key gives
     * 0.
     */
    private fun mapKeyCodeToMask(keyCode: Int): Int {
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> 16384
            KeyEvent.KEYCODE_BUTTON_B -> 8192
            KeyEvent.KEYCODE_BUTTON_X -> 32768
            KeyEvent.KEYCODE_BUTTON_Y -> 4096
            KeyEvent.KEYCODE_BUTTON_L1 -> 1024
            KeyEvent.KEYCODE_BUTTON_R1 -> 2048
            KeyEvent.KEYCODE_BUTTON_START -> 8
            KeyEvent.KEYCODE_BUTTON_SELECT -> 1
            KeyEvent.KEYCODE_BUTTON_L2 -> 256
            KeyEvent.KEYCODE_BUTTON_R2 -> 512
            KeyEvent.KEYCODE_BUTTON_THUMBL -> 2
            KeyEvent.KEYCODE_BUTTON_THUMBR -> 4
            KeyEvent.KEYCODE_DPAD_UP -> 16
            KeyEvent.KEYCODE_DPAD_DOWN -> 64
            KeyEvent.KEYCODE_DPAD_LEFT -> 128
            KeyEvent.KEYCODE_DPAD_RIGHT -> 32
            else -> 0
        }
    }
}
