/*
 * Resolves a touch-control id to a Bitmap. It first tries a non-empty PNG in the app's external
 * "touch_textures" folder, then the first asset folder that decodes. The file name comes from
 * idToFileName, or else from the lowercased id. Each result is memoized per id, including null,
 * until clearCache runs. A file added or changed after a lookup is not seen until then.
 */
package com.valvozo.godhand.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.Locale

class CustomTouchTextureManager(private val context: Context) {

    /**
     * Null values are stored on purpose: containsKey tells "already looked up and not found" apart
     * from "never looked up", so a missing id does not touch disk or assets again.
     */
    private val textureCache = mutableMapOf<String, Bitmap?>()

    /**
     * Resolved on the first getTexture call that misses the cache; the mkdirs result is not
     * checked.
     */
    private val texturesDir: File by lazy {
        File(context.getExternalFilesDir(null), "touch_textures").also {
            if (!it.exists()) it.mkdirs()
        }
    }

    // Map internal IDs to texture filenames (e.g., "L2" -> "btn_l2.png").
    // IDs not listed here fall back to the ID lowercased.
    private val idToFileName = mapOf(
        "TRIANGLE" to "btn_triangle.png",
        "CIRCLE" to "btn_circle.png",
        "CROSS" to "btn_cross.png",
        "SQUARE" to "btn_square.png",
        "L1" to "btn_l1.png",
        "L2" to "btn_l2.png",
        "R1" to "btn_r1.png",
        "R2" to "btn_r2.png",
        "DPAD_UP" to "dpad_up.png",
        "DPAD_DOWN" to "dpad_down.png",
        "DPAD_LEFT" to "dpad_left.png",
        "DPAD_RIGHT" to "dpad_right.png",
        "START" to "btn_start.png",
        "MENU" to "btn_exit.png",
        "SETTINGS" to "btn_settings.png",
        "DODGE_UP" to "dodge_up.png",
        "DODGE_DOWN" to "dodge_down.png",
        "DODGE_LEFT" to "dodge_left.png",
        "DODGE_RIGHT" to "dodge_right.png",
        "STICK_BASE" to "stick_base.png",
        "STICK_KNOB" to "stick_knob.png",
        "RIGHT_STICK_BASE" to "dodge_stick_base.png",
        "RIGHT_STICK_KNOB" to "dodge_stick_knob.png"
    )

    fun getTexture(id: String): Bitmap? {
        if (textureCache.containsKey(id)) return textureCache[id]

        // For example "MENU" maps to "btn_exit.png", while an unlisted "SELECT" becomes
        // "select.png".
        val fileName = idToFileName[id] ?: "${id.lowercase(Locale.US)}.png"
        var texture: Bitmap? = null

        // 1. Check external files dir first (customized overrides)
        val externalFile = File(texturesDir, fileName)
        // Zero-length files are skipped so that an empty override still falls back to the packaged
        // asset.
        if (externalFile.exists() && externalFile.length() > 0) {
            texture = try {
                // decodeFile yields null for an undecodable file, which also lets the asset search
                // run.
                BitmapFactory.decodeFile(externalFile.absolutePath)
            } catch (e: Exception) {
                null
            }
        }

        // 2. Check Assets fallbacks if not found in external files dir
        if (texture == null) {
            // Check multiple possible directories in assets where icons might be packaged
            val assetDirs = listOf("touch_icons", "touchicon", "touch_textures")
            for (dir in assetDirs) {
                val assetPath = "$dir/$fileName"
                try {
                    // A missing asset throws from open and is caught, so the next folder is tried;
                    // use closes the stream either way.
                    context.assets.open(assetPath).use { input ->
                        texture = BitmapFactory.decodeStream(input)
                    }
                    if (texture != null) break
                } catch (e: Exception) {
                    // Try next folder
                }
            }
        }

        // The result is stored even when null, so the negative lookup is cached too.
        textureCache[id] = texture
        return texture
    }

    /**
     * Only drops references, so the next getTexture for each id reads files and assets again.
     */
    fun clearCache() {
        textureCache.clear()
    }
}
