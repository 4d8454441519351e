/*
 * Checks that CustomTouchTextureManager finds a button's texture in the touch_textures folder of
 * the app's external files, and that a failed lookup is remembered: a file added after the miss
 * stays unseen until clearCache, while an id not yet asked for finds its file at once.
 */
package com.valvozo.godhand

import com.valvozo.godhand.ui.CustomTouchTextureManager
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomTouchTextureManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun texturesAreFoundByIdAndMissesStayCachedUntilCleared() {
        val textures = CustomTouchTextureManager(app)
        assertNull(textures.getTexture("SELECT"))
        // No mkdirs here, so the folder must already exist by this point.
        val dir = File(app.getExternalFilesDir(null), "touch_textures")
        File(dir, "select.png").writeBytes(ByteArray(16) { 1 })
        File(dir, "btn_exit.png").writeBytes(ByteArray(16) { 1 })
        assertNull(textures.getTexture("SELECT"))
        assertNotNull(textures.getTexture("MENU"))
        textures.clearCache()
        assertNotNull(textures.getTexture("SELECT"))
    }
}
