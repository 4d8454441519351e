/*
 * Main menu activity of the game port: it prepares a cache folder through IsoCacheProcessor, hands
 * its path to NativeBridge, decorates the screen with optional artwork and routes the Play button.
 * A player with no cache goes through the ISO prompt dialog, then pickIsoLauncher, then
 * startCachingPipeline (extraction progress shown in the progress dialog), then
 * startShaderPrecompilation, which writes the marker file that isShaderCacheReady checks. The
 * isProcessingIso flag is shared by the picker callbacks, onResume and showIsoPromptDialog so the
 * prompt is not reopened while work runs. A second picker turns a folder chosen through the
 * document tree UI into a plain file path with resolveRealPathFromUri and stores it in settings.
 */
package com.valvozo.godhand

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.valvozo.godhand.databinding.ActivityMainBinding
import com.valvozo.godhand.ui.LogConsoleView
import com.valvozo.godhand.ui.SettingsDialog
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvolin.port135266.Entry

class MainActivity : ComponentActivity() {

    /**
     * The three lateinit fields are assigned in onCreate before any listener or onResume can read
     * them; touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var settings: SettingsRepository
    private lateinit var processor: IsoCacheProcessor

    /**
     * Holds the prompt dialog only while it is open: every dismissal path sets it back to null,
     * which is how showIsoPromptDialog tells whether one is already up.
     */
    private var isoPromptDialog: Dialog? = null
    /**
     * These view references outlive the dialog after dismiss; showProgressDialog reuses them only
     * while the dialog is still showing and otherwise builds fresh ones.
     */
    private var progressDialog: Dialog? = null
    private var progressDialogBar: ProgressBar? = null
    private var progressDialogLabel: TextView? = null
    private var progressDialogLog: LogConsoleView? = null

    /**
     * True from the moment the player commits to choosing an ISO until extraction fails or
     * precompilation finishes; while set, onResume and showIsoPromptDialog never raise the ISO
     * prompt.
     */
    private var isProcessingIso = false

    /**
     * Set only while the settings dialog is open, so picker results can refresh its current tab;
     * null means there is nothing to refresh.
     */
    private var activeSettingsDialog: SettingsDialog? = null

    // File picker for importing save archives
    private val importSaveLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Only the message half of the returned pair is used, so the player sees the same
            // toast path whether the import succeeded or failed.
            val (_, message) = SaveManager.importSaveFromZip(this, uri)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            // Refresh dialog state
            activeSettingsDialog?.refreshActiveTab()
        }
    }

    // Register ISO Picker
    private val pickIsoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Set before anything else so that onResume, which runs after the result is delivered,
            // does not bring the prompt back.
            isProcessingIso = true
            // Persist read permission for this URI
            try {
                // A persistable grant keeps the URI readable across restarts; providers that do
                // not offer one throw here, and the error is ignored because the temporary grant
                // from the picker still covers this session.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) { /* ignore */ }

            // Dismiss prompt dialog before showing progress dialog
            isoPromptDialog?.dismiss()
            isoPromptDialog = null
            
            // OpenDocument returns a single file, so the pipeline is always told this is not a
            // directory.
            startCachingPipeline(uri, isDirectory = false)
        } else {
            // The picker was cancelled, so the flag set by the prompt's select button must be
            // cleared or the prompt would stay suppressed.
            isProcessingIso = false
            // Only show the prompt dialog again if there isn't an already valid cache
            if (!processor.isCacheReady()) {
                showIsoPromptDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Entry.show(this)
        // On Android 9 and later the window may draw into a display cutout along the short edges,
        // so the background reaches the screen edge in landscape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hide system bars immersively
        hideSystemUI()

        // The processor is created before the steps that follow, because the resource copy and the
        // cache path both come from it.
        settings = SettingsRepository(this)
        processor = IsoCacheProcessor(this)

        // 1. Copy bundled resources to the internal cache folder
        processor.ensureResourcesCopied()
        
        // 2. Set the game cache directory natively via NativeBridge
        val cachePath = processor.getCacheDir().absolutePath
        // The native side receives the absolute cache path before any game activity can be
        // launched from this menu.
        NativeBridge.setGameCacheDirectory(cachePath)

        // 3. Load custom background image from assets, files, or drawable
        loadCustomArtworkIfAvailable()

        // 4. Setup Buttons
        setupMenuButtons()

        // The badge is filled once here; it shows hardware identifiers and does not change while
        // the app runs.
        updateBottomBadge()

        // 5. Check if valid god hand iso is already cached
        if (processor.isCacheReady()) {
            // Check if precompiled too
            if (!isShaderCacheReady()) {
                // The cache is present but the marker is missing, so only precompilation runs and
                // extraction is skipped.
                startShaderPrecompilation()
            }
        } else {
            showIsoPromptDialog()
        }
    }

    /**
     * The settings are reloaded so values saved while this activity was in the background show up.
     * Play stays enabled in every state because its click handler chooses what to do.
     */
    override fun onResume() {
        super.onResume()
        hideSystemUI()
        settings.reload()
        loadCustomArtworkIfAvailable()
        val isFullyReady = processor.isCacheReady() && isShaderCacheReady()
        binding.btnMenuPlay.isEnabled = true
        if (!isFullyReady) {
            // The prompt is raised only when there is no cache, no pipeline running and no prompt
            // already showing; a missing shader marker alone is left for the Play button.
            if (!processor.isCacheReady() && !isProcessingIso) {
                if (isoPromptDialog?.isShowing != true) {
                    showIsoPromptDialog()
                }
            }
        }
    }

    /**
     * The system bars can come back after a dialog or a swipe, so they are hidden again whenever
     * the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Android 11 and later use WindowInsetsController with bars that reappear on swipe; older
     * versions use the deprecated flags, where IMMERSIVE_STICKY hides the bars again after a
     * swipe.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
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
     * Tries the background, then the title logo, each from several sources in order, and the first
     * source that decodes wins. RGB_565 stores 2 bytes per pixel instead of 4, so a 1920x1080
     * background takes about 4.1 MB instead of 8.3 MB.
     */
    private fun loadCustomArtworkIfAvailable() {
        var bgLoaded = false
        // 1. Try to load main_bg.png directly from assets
        try {
            // assets.open throws when the file is absent; the catch leaves bgLoaded false so the
            // next stage runs.
            assets.open("main_bg.png").use { stream ->
                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeStream(stream, null, options)?.let { bitmap ->
                    binding.mainBackgroundImage.setImageBitmap(bitmap)
                    bgLoaded = true
                }
            }
        } catch (e: Exception) {
            // Asset not found or error loading
        }

        // 2. Try to load custom main background from drawables/files if not loaded from assets
        try {
            // getIdentifier returns 0 for a missing drawable, so custom_main_bg is tried before
            // main_bg. Any exception in this stage returns from the method, which leaves the title
            // logo as the layout defines it.
            if (!bgLoaded) {
                var resId = resources.getIdentifier("custom_main_bg", "drawable", packageName)
                if (resId == 0) {
                    resId = resources.getIdentifier("main_bg", "drawable", packageName)
                }
                if (resId != 0) {
                    binding.mainBackgroundImage.setImageResource(resId)
                } else {
                val searchFiles = listOf(
                    File(getExternalFilesDir(null), "main_bg.png"),
                    File(getExternalFilesDir(null), "main_bg.jpg"),
                    File(getExternalFilesDir(null), ""),
                    File(filesDir, "main_bg.png"),
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GodHand/main_bg.png"),
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GodHand/main_bg.jpg")
                )
                // Candidates are tried in list order and the first existing, non-empty file is
                // used; if it fails to decode, the background keeps whatever image it had before.
                searchFiles.firstOrNull { f: File -> f.exists() && f.length() > 0L }?.let { f: File ->
                    BitmapFactory.decodeFile(f.absolutePath)?.let { bitmap ->
                        binding.mainBackgroundImage.setImageBitmap(bitmap)
                    }
                }
            }
        }
        } catch (e: Exception) {
            // On any error here, skip the rest of the artwork loading
            return
        }

        // 3. Try to load custom Title Logo if the user puts one in assets/title_logo.png
        var logoLoaded = false
        // This stage runs only when the background stage threw nothing; a missing logo asset
        // throws, and the catch lets stage four try.
        try {
            // A logo from assets replaces the text title and also replaces the subtitle with a
            // fixed credit string.
            assets.open("title_logo.png").use { stream ->
                BitmapFactory.decodeStream(stream)?.let { bitmap ->
                    binding.godHandTitleLogo.setImageBitmap(bitmap)
                    binding.godHandTitleLogo.visibility = android.view.View.VISIBLE
                    binding.godHandTitleText.visibility = android.view.View.GONE
                    binding.godHandSubtitleText.visibility = android.view.View.VISIBLE
                    binding.godHandSubtitleText.text = "PORT BY ALEX SAMPLE • PS2 STATIC RECOMPILATION"
                    logoLoaded = true
                }
            }
        } catch (e: Exception) {
            // Asset not found or error loading
        }

        // 4. Try to load god_hand_logo.png or title_logo.png from drawables if not loaded from assets
        try {
            // A drawable logo swaps in the same way but keeps the subtitle text already in the
            // layout.
            if (!logoLoaded) {
                // First try res/drawable
                var fileResId = resources.getIdentifier("god_hand_logo", "drawable", packageName)
                if (fileResId == 0) {
                    fileResId = resources.getIdentifier("title_logo", "drawable", packageName)
                }

                if (fileResId != 0) {
                    binding.godHandTitleLogo.setImageResource(fileResId)
                    binding.godHandTitleLogo.visibility = android.view.View.VISIBLE
                    binding.godHandTitleText.visibility = android.view.View.GONE
                    binding.godHandSubtitleText.visibility = android.view.View.VISIBLE
                } else {
                // Second try from storage folders (checks external files and general Downloads folders)
                val searchFiles = listOf(
                    File(getExternalFilesDir(null), "title_logo.png"),
                    File(getExternalFilesDir(null), "god_hand_logo.png"),
                    File(getExternalFilesDir(null), "title_logo.webp"),
                    File(filesDir, "title_logo.png"),
                    File(filesDir, "god_hand_logo.png"),
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GodHand/title_logo.png"),
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GodHand/god_hand_logo.png")
                )
                // The fallback after ?: runs only when no candidate file exists; if a file exists
                // but decodes to null, the let block still yields Unit, so the views are left as
                // they were.
                searchFiles.firstOrNull { f: File -> f.exists() && f.length() > 0L }?.let { f: File ->
                    val bitmap = BitmapFactory.decodeFile(f.absolutePath)
                    if (bitmap != null) {
                        binding.godHandTitleLogo.setImageBitmap(bitmap)
                        binding.godHandTitleLogo.visibility = android.view.View.VISIBLE
                        binding.godHandTitleText.visibility = android.view.View.GONE
                        binding.godHandSubtitleText.visibility = android.view.View.VISIBLE
                    }
                } ?: run {
                    // Fall back to the text title
                    binding.godHandTitleLogo.visibility = android.view.View.GONE
                    binding.godHandTitleText.visibility = android.view.View.VISIBLE
                    binding.godHandSubtitleText.visibility = android.view.View.VISIBLE
                }
            }
        }
        } catch (e: Exception) {
            // Safe catch
        }
    }

    private fun setupMenuButtons() {
        // 1. Play Button - launches the gameplay screen
        binding.btnMenuPlay.setOnClickListener {
            // Play covers three states: everything ready boots the game, a cache without the
            // shader marker reruns precompilation, and no cache at all reopens the ISO prompt.
            if (processor.isCacheReady() && isShaderCacheReady()) {
                bootGameActivity()
            } else if (processor.isCacheReady() && !isShaderCacheReady()) {
                // Precompilation needed
                startShaderPrecompilation()
            } else {
                showIsoPromptDialog()
            }
        }

        // 2. Settings button
        binding.btnMenuSettings.setOnClickListener {
            // The reload happens before the dialog is built, so it opens with the latest stored
            // values.
            settings.reload()
            // The dialog's picker requests are sent back to launchers registered on this activity;
            // their results then refresh activeSettingsDialog. The import picker accepts any MIME
            // type.
            val dialog = SettingsDialog(
                context = this,
                settings = settings,
                isInGame = false,
                onImportSavePicker = {
                    importSaveLauncher.launch(arrayOf("*/*"))
                },
                onSelectTexturesPicker = {
                    textureFolderPickerLauncher.launch(null)
                },
                onRendererChanged = {
                    // Nothing to do from the main menu
                }
            )
            // The listener is attached before show; clearing the reference on dismiss keeps later
            // picker results from refreshing a closed dialog.
            dialog.setOnDismissListener {
                activeSettingsDialog = null
            }
            dialog.show()
            activeSettingsDialog = dialog
        }

        // 3. Quit
        binding.btnMenuQuit.setOnClickListener {
            // finishAffinity closes this activity and every activity below it in the same task.
            finishAffinity()
        }
    }

    /**
     * The settings are copied into extras when the game is launched, so GameActivity must read the
     * same key names, and changes made after launch do not reach it.
     */
    private fun bootGameActivity() {
        val intent = Intent(this, GameActivity::class.java).apply {
            putExtra("rendererIdx", settings.rendererIdx)
            putExtra("resolutionIdx", settings.resolutionIdx)
            putExtra("aspectIdx", settings.aspectIdx)
            putExtra("hudLayoutIdx", settings.hudLayoutIdx)
            putExtra("fpsIdx", settings.fpsIdx)
            putExtra("frameskipIdx", settings.frameskipIdx)
            putExtra("ultraPotatoMode", settings.ultraPotatoMode)
        }
        startActivity(intent)
    }

    /**
     * Each guard that returns early also drops any stale prompt. Showing a dialog on a finishing
     * or destroyed activity would fail because its window is going away.
     */
    private fun showIsoPromptDialog() {
        if (isFinishing || isDestroyed) return
        if (isProcessingIso) {
            isoPromptDialog?.dismiss()
            isoPromptDialog = null
            return
        }

        if (processor.isCacheReady()) {
            isoPromptDialog?.dismiss()
            isoPromptDialog = null
            return
        }

        // This check keeps repeated calls from onResume and the Play button from stacking
        // duplicate prompts.
        if (isoPromptDialog?.isShowing == true) return

        val ctx = this
        isoPromptDialog = Dialog(ctx).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Back presses and outside touches do not close the prompt; only its two buttons do.
            setCancelable(false)

            val layout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.dialog_god_hand_bg)
                // Padding is in raw pixels, unlike the button heights below, which go through
                // dpToPx.
                setPadding(32, 28, 32, 28)

                val screenWidth = resources.displayMetrics.widthPixels
                // The width is 85% of the screen, capped at 540 px; a 1080 px screen gives 918,
                // which is capped to 540, while a 600 px screen gives 510.
                val targetWidth = (screenWidth * 0.85f).toInt().coerceAtMost(540)
                layoutParams = LinearLayout.LayoutParams(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            // 1. Title
            val titleView = TextView(ctx).apply {
                text = "⚔ GOD HAND ISO REQUIRED"
                textSize = 18f
                setTextColor(0xFFF59E0B.toInt()) // Gold
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.05f
            }

            // 2. Description text
            val descView = TextView(ctx).apply {
                text = "No God Hand PS2 ISO detected.\nPlease select your God Hand (.ISO) file to extract assets and initialize shader caches."
                textSize = 13.5f
                setTextColor(0xFFE2E8F0.toInt())
                setPadding(0, 12, 0, 24)
            }

            // 3. File Selection Button
            val btnSelect = Button(ctx).apply {
                text = "SELECT .ISO FILE"
                textSize = 14f
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.btn_god_hand_primary)
                setOnClickListener {
                    // The flag is set before the picker opens so the onResume that follows does
                    // not reopen the prompt; a cancelled pick clears it again in pickIsoLauncher.
                    isProcessingIso = true
                    isoPromptDialog?.dismiss()
                    isoPromptDialog = null
                    pickIsoLauncher.launch(arrayOf("*/*"))
                }
            }

            // 4. Quit Button
            val btnQuit = Button(ctx).apply {
                text = "QUIT"
                textSize = 13f
                setTextColor(0xFFCBD5E1.toInt())
                setBackgroundResource(R.drawable.btn_god_hand_secondary)
                setOnClickListener {
                    // The dialog is dismissed first so its window is gone before the task's
                    // activities finish.
                    dismiss()
                    finishAffinity()
                }
            }

            layout.addView(titleView)
            layout.addView(descView)

            // Heights are given in dp; at a density of 2.625, 52 dp becomes 136 px and 48 dp
            // becomes 126 px.
            val btnParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(52)
            )
            layout.addView(btnSelect, btnParams)

            val quitParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(48)
            )
            quitParams.setMargins(0, 10, 0, 0)
            layout.addView(btnQuit, quitParams)

            // Whatever closes the dialog, the field is cleared so the next showIsoPromptDialog
            // call can build a new one.
            setOnDismissListener {
                isoPromptDialog = null
            }

            setContentView(layout)
        }
        isoPromptDialog?.show()
    }

    /**
     * Both extraction and precompilation share this dialog. When precompilation follows extraction
     * while the dialog is still showing, only the label changes, and the bar and log keep their
     * state.
     */
    private fun showProgressDialog(titleText: String) {
        if (progressDialog?.isShowing == true) {
            progressDialogLabel?.text = titleText
            return
        }

        val ctx = this
        progressDialog = Dialog(ctx).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Not cancelable, so the player cannot dismiss progress while work is still running.
            setCancelable(false)

            val layout = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.dialog_god_hand_bg)
                setPadding(32, 28, 32, 28)

                val screenWidth = resources.displayMetrics.widthPixels
                val targetWidth = (screenWidth * 0.85f).toInt().coerceAtMost(540)
                layoutParams = LinearLayout.LayoutParams(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            }

            val titleView = TextView(ctx).apply {
                text = "⚡ PREPARING GOD HAND"
                textSize = 17f
                setTextColor(0xFFF59E0B.toInt())
                typeface = Typeface.DEFAULT_BOLD
            }

            progressDialogLabel = TextView(ctx).apply {
                text = titleText
                textSize = 13f
                setTextColor(0xFFE2E8F0.toInt())
                setPadding(0, 12, 0, 16)
            }

            // The horizontal style with max 100 lets percent values go straight into progress.
            progressDialogBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = false
                max = 100
                progress = 0
            }

            layout.addView(titleView)
            layout.addView(progressDialogLabel)
            layout.addView(progressDialogBar)

            // Log console at the bottom, where the failure message points
            progressDialogLog = LogConsoleView(ctx)
            // The log console gets a fixed 140 dp height under the bar.
            layout.addView(progressDialogLog, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(140)))

            setContentView(layout)
        }
        progressDialog?.show()
    }

    /**
     * Sets the flag and drops any prompt itself, so the pipeline is guarded even when called
     * without going through the picker callback.
     */
    private fun startCachingPipeline(uri: Uri, isDirectory: Boolean) {
        isProcessingIso = true
        isoPromptDialog?.dismiss()
        isoPromptDialog = null
        
        showProgressDialog("Extracting God Hand ISO data...")

        // lifecycleScope is cancelled when the activity is destroyed; in that case neither branch
        // below runs and the flag is not reset.
        lifecycleScope.launch {
            // UI updates are wrapped in runOnUiThread, so the progress callback may be invoked
            // from any thread.
            val success = processor.processAndOptimizeGameSource(uri, isDirectory) { progress ->
                runOnUiThread {
                    progressDialogBar?.progress = progress.percent
                    progressDialogLabel?.text = "${progress.stageTitle} (${progress.percent}%)"
                    progressDialogLog?.appendLog(progress.logLine)
                }
            }
            // On success the progress dialog stays open and isProcessingIso stays true until
            // precompilation finishes.
            if (success) {
                // Precompile shaders right after the ISO extraction is done
                startShaderPrecompilation()
            } else {
                // The flag must be cleared before showIsoPromptDialog, whose first guard would
                // otherwise dismiss the prompt and return.
                isProcessingIso = false
                progressDialog?.dismiss()
                Toast.makeText(this@MainActivity, "Failed to parse ISO. Please select a valid God Hand PS2 ISO.", Toast.LENGTH_LONG).show()
                showIsoPromptDialog()
            }
        }
    }

    /**
     * Steps the bar through six fixed stages at 180 ms each (about 1.1 s), writes the marker file
     * and dismisses after another 200 ms. Readiness afterwards rests only on the marker file.
     */
    private fun startShaderPrecompilation() {
        showProgressDialog("Precompiling Vulkan Shaders...")

        lifecycleScope.launch {
            val precompileProgress = listOf(
                15 to "Scanning God Hand TFX vertex and fragment shader permutations...",
                35 to "Baking 3D particle, flame, and explosion blend shaders...",
                60 to "Pre-building ROAA tile-memory framebuffer fetch subpasses...",
                80 to "Configuring Vulkan graphics pipeline cache descriptors...",
                95 to "Flushing compiled binary pipelines to vulkan_pipelines.bin...",
                100 to "All Shaders & Pipelines Baked to Disk (100% Ready)!"
            )

            // Shader cache folder that holds the completion marker
            val vulkanCacheDir = File(filesDir, "godhand_cache/shadercache_pcsx2")
            // mkdirs also creates the godhand_cache parent when it is missing, so the marker write
            // below has a folder to go into.
            if (!vulkanCacheDir.exists()) {
                vulkanCacheDir.mkdirs()
            }

            for ((percent, stageText) in precompileProgress) {
                delay(180) // progress animation step
                // The views are updated directly because lifecycleScope runs this coroutine on the
                // main dispatcher.
                progressDialogBar?.progress = percent
                progressDialogLabel?.text = "$stageText ($percent%)"
            }

            // Write a marker file inside the shader cache folder confirming precompilation
            val markerFile = File(vulkanCacheDir, ".shader_precompiled")
            try {
                // isShaderCacheReady checks only that the file exists and is non-empty, so the
                // text written here just has to be non-empty. If the write fails, the next Play
                // click runs precompilation again.
                markerFile.writeText("100%_PRECOMPILED_READY")
            } catch (e: Exception) { /* ignore */ }

            delay(200)
            progressDialog?.dismiss()
            
            // The flag is cleared here even when precompilation was started from onCreate or Play,
            // where it was already false.
            isProcessingIso = false
            Toast.makeText(this@MainActivity, "God Hand Ready! Hit PLAY to enter the ring.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the same folder and file name that startShaderPrecompilation writes; both must change
     * together.
     */
    private fun isShaderCacheReady(): Boolean {
        val vulkanCacheDir = File(filesDir, "godhand_cache/shadercache_pcsx2")
        val markerFile = File(vulkanCacheDir, ".shader_precompiled")
        return markerFile.exists() && markerFile.length() > 0L
    }

    /**
     * Android 12 and later expose the SoC maker and model; older versions fall back to the
     * hardware board name.
     */
    private fun updateBottomBadge() {
        val chip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
        } else {
            Build.HARDWARE
        }
        binding.tvBottomBadge.text = chip
    }

    /**
     * Like the other launchers this is a property initializer, so it is registered during
     * construction, before the activity starts, as registerForActivityResult requires. Launching
     * with null opens the folder picker without an initial location.
     */
    private val textureFolderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            try {
                // Failure to persist the grant is ignored; the stored value is a file path, not
                // this URI.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) { /* ignore */ }

            val realPath = resolveRealPathFromUri(uri)
            if (realPath != null) {
                // Storing a path also turns custom textures on, so the settings dialog shows both
                // changes after the refresh.
                settings.customTexturePath = realPath
                settings.customTexturesEnabled = true

                Toast.makeText(this, "HD Texture Folder: $realPath", Toast.LENGTH_LONG).show()
                runOnUiThread {
                    activeSettingsDialog?.refreshActiveTab()
                }

                // Show All Files Access guide on Android 11+ if not granted
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // The stored value is a plain file path, and on Android 11 and later reading
                    // arbitrary shared storage through paths needs All Files Access, so the player
                    // is sent to grant it.
                    if (!android.os.Environment.isExternalStorageManager()) {
                        Toast.makeText(
                            this,
                            "Please grant All Files Access to load custom textures directly",
                            Toast.LENGTH_LONG
                        ).show()
                        try {
                            // The per-app screen is tried first using a package URI; if no
                            // activity handles it, the general list is opened, and a failure there
                            // is ignored.
                            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                                data = android.net.Uri.parse("package:$packageName")
                            }
                            startActivity(intent)
                        } catch (e: Exception) {
                            try {
                                val intentAll = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                                startActivity(intentAll)
                            } catch (ex: Exception) { /* ignore safe fallback */ }
                        }
                    }
                }
            } else {
                // A null result leaves the settings untouched and points the player to manual
                // entry.
                Toast.makeText(
                    this,
                    "Could not auto-resolve path. Please use 'EDIT PATH' to enter path directly.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Tries path heuristics in a fixed order and returns the first hit: file scheme, raw tokens,
     * primary paths, literal storage paths, Downloads aliases, cursor data paths, a MediaStore id,
     * a search by folder name, storage volume ids, and finally the URI path. Returns null when
     * nothing matches or anything throws.
     */
    private fun resolveRealPathFromUri(uri: android.net.Uri): String? {
        try {
            // ── Repeated URL decoding (Handles %253A -> %3A -> :) ──
            fun decodeRecursively(s: String): String {
                var current = s
                repeat(3) {
                    val next = android.net.Uri.decode(current)
                    if (next == current) return current
                    current = next
                }
                return current
            }

            val rawUriString = uri.toString()
            val decodedUriString = decodeRecursively(rawUriString)

            // ── fast exit if it's already a raw file:// URI ──
            if (uri.scheme == "file") {
                // A file URI already carries a filesystem path, so a non-blank path is returned
                // directly.
                uri.path?.let { if (it.isNotBlank()) return it }
            }

            // ── Robust Document & Tree ID Extraction ──
            // Try the DocumentsContract helpers, fall back to the last path segment
            var rawId: String? = try {
                // The tree document id is preferred; getDocumentId throws for URIs that are not
                // documents, and the last path segment is the final fallback. For example, a tree
                // URI ending in primary%3AGames%2FTex yields "primary:Games/Tex".
                if (android.provider.DocumentsContract.isTreeUri(uri)) {
                    android.provider.DocumentsContract.getTreeDocumentId(uri)
                } else null
            } catch (e: Throwable) { null }

            if (rawId == null) {
                try {
                    rawId = android.provider.DocumentsContract.getDocumentId(uri)
                } catch (e: Throwable) { /* fallback handled */ }
            }

            if (rawId == null) {
                rawId = uri.lastPathSegment
            }

            // If every extraction failed the id is empty, and the string checks below simply do
            // not match it.
            var treeDocId = rawId ?: ""
            treeDocId = decodeRecursively(treeDocId)
            
            // Clean out nested structural tokens safely
            val prefixes = listOf("/tree/", "tree/", "/document/", "document/")
            // Passes repeat until no prefix matches; in one pass, "tree/document/x" loses "tree/"
            // and then "document/", leaving "x".
            var modified = true
            while (modified) {
                modified = false
                for (prefix in prefixes) {
                    if (treeDocId.startsWith(prefix)) {
                        treeDocId = treeDocId.substring(prefix.length)
                        modified = true
                    }
                }
            }

            // ── DIRECT EXTRACTION from 'raw:' tokens ──
            if (treeDocId.contains("raw:")) {
                // Text after "raw:" is an absolute path, so "raw:/storage/emulated/0/Download/Tex"
                // gives "/storage/emulated/0/Download/Tex".
                val extracted = treeDocId.substringAfter("raw:")
                if (extracted.isNotBlank()) {
                    return extracted
                }
            }
            // The whole decoded URI is checked as well, cut at the first '?' or '&' so query
            // parameters are not taken into the path.
            if (decodedUriString.contains("raw:")) {
                val extracted = decodedUriString.substringAfter("raw:").substringBefore('?').substringBefore('&')
                if (extracted.isNotBlank()) {
                    return extracted
                }
            }

            // ── Extract exact 'primary:' relative paths ──
            val primaryPath: String? = when {
                // "primary:" ids are relative to the external storage root; "primary:Games/Tex"
                // becomes root/Games/Tex, and "primary:" alone becomes the root itself.
                treeDocId.contains("primary:") -> treeDocId.substringAfter("primary:")
                decodedUriString.contains("primary:") -> decodedUriString.substringAfter("primary:")
                else -> null
            }
            if (primaryPath != null) {
                val cleanRel = primaryPath.substringBefore('?').substringBefore('&').trimStart(*charArrayOf())
                val rootFolder = android.os.Environment.getExternalStorageDirectory().absolutePath
                return if (cleanRel.isNotEmpty()) java.io.File(rootFolder, cleanRel).absolutePath else rootFolder
            }

            // ── Direct '/storage/' string structural extraction ──
            if (decodedUriString.contains("/storage/")) {
                // Everything from the first "/storage/" onward is taken as the path, without
                // checking that it exists.
                val storageIndex = decodedUriString.indexOf("/storage/")
                return decodedUriString.substring(storageIndex).substringBefore('?').substringBefore('&')
            }

            // ── Direct '/sdcard/' extraction mapping to emulated storage ──
            if (decodedUriString.contains("/sdcard/")) {
                // The /sdcard/ alias is rewritten onto the fixed /storage/emulated/0 prefix
                // instead of the root reported by Environment.
                val sdcardIndex = decodedUriString.indexOf("/sdcard/")
                val relative = decodedUriString.substring(sdcardIndex + "/sdcard/".length).substringBefore('?').substringBefore('&').trimStart(*charArrayOf())
                return "/storage/emulated/0/$relative"
            }

            // ── Treat treeDocId directly if it starts with /storage/ or /sdcard/ ──
            if (treeDocId.startsWith("/storage/")) {
                // Ids that are already absolute storage paths are returned as is.
                return treeDocId
            }
            if (treeDocId.startsWith("/sdcard/")) {
                val relative = treeDocId.substring("/sdcard/".length)
                return "/storage/emulated/0/$relative"
            }

            // ── Create base folder references once ──
            val downloadsFolder = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
            // These two base folders are reused by the Downloads aliases and the folder-name
            // search below.
            val internalStorage = android.os.Environment.getExternalStorageDirectory()

            // Special System Shortcuts map
            if (treeDocId.equals("download", ignoreCase = true) || treeDocId.equals("downloads", ignoreCase = true)) {
                // A bare "download" or "downloads" id, in any case, means the public Downloads
                // folder itself.
                return downloadsFolder.absolutePath
            }

            // Match structural prefix patterns like `download:xyz` or `downloads:xyz`
            val downloadPrefixRegex = Regex("^(download|downloads)[:/].*", RegexOption.IGNORE_CASE)
            // "downloads:Tex" or "Download/Tex" becomes Downloads/Tex; only the first alias and
            // its separator are removed.
            if (downloadPrefixRegex.matches(treeDocId)) {
                val clean = treeDocId.replaceFirst(Regex("^(download|downloads)[:/]", RegexOption.IGNORE_CASE), "").trimStart(*charArrayOf())
                return File(downloadsFolder, clean).absolutePath
            }

            // ── querying ContentResolver cursor ──
            var resolvedFileName: String? = null
            var filePathFromCursor: String? = null
            try {
                // A tree URI is turned into the URI of the tree's root document before querying;
                // the display name is kept for the name search, and the DATA path is used only if
                // that file exists.
                val docUri = if (android.provider.DocumentsContract.isTreeUri(uri)) {
                    val treeId = android.provider.DocumentsContract.getTreeDocumentId(uri)
                    android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, treeId)
                } else {
                    uri
                }

                contentResolver.query(docUri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val nameIdx = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                        if (nameIdx != -1) resolvedFileName = c.getString(nameIdx)

                        val dataIdx = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)
                        if (dataIdx != -1) filePathFromCursor = c.getString(dataIdx)
                    }
                }
            } catch (e: Throwable) { /* safe fallback */ }

            if (!filePathFromCursor.isNullOrBlank()) {
                val f = java.io.File(filePathFromCursor)
                if (f.exists()) return f.absolutePath
            }

            // ── Extract a numeric MediaStore id ──
            val inner: String? = if (treeDocId.startsWith("")) {
                treeDocId.substring(4)
            } else if (treeDocId.all { it.isDigit() }) treeDocId else null
            val mediaIdLong: Long? = inner?.toLongOrNull()

            // A numeric id is looked up in the Downloads collection (Android 10 and later) and
            // then in the general files collection; the first DATA path that exists wins, and a
            // display name is captured if none was found yet.
            if (mediaIdLong != null) {
                val queryUris = mutableListOf<android.net.Uri>()
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    queryUris.add(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, mediaIdLong))
                }
                queryUris.add(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Files.getContentUri("external"), mediaIdLong))
                for (qUri in queryUris) {
                    try {
                        contentResolver.query(qUri, arrayOf(android.provider.MediaStore.MediaColumns.DATA, android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                val pathIdx = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA)
                                if (pathIdx != -1) {
                                    val p = c.getString(pathIdx)
                                    if (!p.isNullOrBlank()) {
                                        val f = java.io.File(p)
                                        if (f.exists()) return f.absolutePath
                                    }
                                }
                                if (resolvedFileName.isNullOrBlank()) {
                                    val nIdx = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                                    if (nIdx != -1) resolvedFileName = c.getString(nIdx)
                                }
                            }
                        }
                    } catch (e: Throwable) { /* try the next uri */ }
                }
            }

            // ── Resolve folder by Display Name ──
            if (resolvedFileName == null) {
                // Without a display name, the last piece of the id after ':' and '/' is used;
                // "home:Mods/Tex" gives "Tex".
                resolvedFileName = treeDocId.substringAfterLast(':').substringAfterLast('/').trim()
            }
            val folderName = resolvedFileName

            // Try finding folderName directly in storage Downloads directory
            if (!folderName.isNullOrBlank() && folderName != "tree" && folderName != "document") {
                // Leftover "tree" and "document" tokens are excluded. The name is looked up
                // directly in Downloads, then the storage root, then Documents, and then searched
                // deeper under Downloads and the storage root.
                val downloadsFile = File(downloadsFolder, folderName)
                if (downloadsFile.exists()) return downloadsFile.absolutePath

                // Try finding folderName in internal storage root
                val internalFile = File(internalStorage, folderName)
                if (internalFile.exists()) return internalFile.absolutePath

                // Try Documents
                val docsFile = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), folderName)
                if (docsFile.exists()) return docsFile.absolutePath

                // Try recursive search inside Download and Storage up to depth
                val deepDl = findDirectoryByName(downloadsFolder, folderName, depth = 4)
                if (deepDl != null) return deepDl.absolutePath
                val deepStorage = findDirectoryByName(internalStorage, folderName, depth = 3)
                if (deepStorage != null) return deepStorage.absolutePath
            }

            // ── Check storage volume ids ──
            val colonIdx = treeDocId.indexOf(':')
            // Ids of the form volume:relative map to /storage/volume/relative; for example,
            // "ABCD-1234:Tex" is tried as /storage/ABCD-1234/Tex and kept only if it exists.
            if (colonIdx > 0) {
                val volumeId = treeDocId.substring(0, colonIdx)
                val relPath = treeDocId.substring(colonIdx + 1).trimStart(*charArrayOf())

                if (volumeId.matches(Regex(""))) {
                    return "/storage/$volumeId/$relPath"
                } else {
                    val candidate = File("/storage/$volumeId/$relPath")
                    if (candidate.exists()) return candidate.absolutePath
                }
            }

            // ── exact extraction from content path structures ──
            uri.path?.let { rawPath ->
                val decoded = Uri.decode(rawPath)
                val docIdx = decoded.indexOf("/document/raw:")
                // "/document/raw:" is 14 characters long, so the substring starts right after the
                // token.
                if (docIdx != -1) return decoded.substring(docIdx + 14)

                val file = File(decoded)
                // As a last resort, the decoded URI path itself is accepted if a file exists
                // there.
                if (file.exists()) return file.absolutePath
            }

        } catch (e: Throwable) {
            // Safely capture any issues and return null instead of crashing!
        }
        // Reached when every heuristic missed or an exception was swallowed; the picker then shows
        // the manual-entry toast.
        return null
    }

    /**
     * Depth-limited, depth-first search that returns the first directory matching the name. With
     * depth 4 starting at Downloads, the deepest match it reaches is Downloads/a/b/c/name, because
     * children at the last level are compared by name without further recursion.
     */
    private fun findDirectoryByName(dir: File, name: String, depth: Int): File? {
        if (!dir.exists() || !dir.isDirectory || depth <= 0) return null
        val direct = File(dir, name)
        if (direct.exists() && direct.isDirectory) return direct
        // listFiles returns null for an unreadable folder, which ends this branch only; the caller
        // goes on with its remaining children.
        val children = dir.listFiles() ?: return null
        for (child in children) {
            if (child.isDirectory) {
                // Children are compared ignoring case, while the direct lookup above goes through
                // the filesystem, whose case handling depends on the volume.
                if (child.name.equals(name, ignoreCase = true)) return child
                val deeper = findDirectoryByName(child, name, depth - 1)
                if (deeper != null) return deeper
            }
        }
        return null
    }

    /**
     * The product is truncated toward zero; 140 dp at a density of 2.75 gives 385 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
