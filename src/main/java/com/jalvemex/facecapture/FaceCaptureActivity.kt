/*
 * Runs a guided front-camera face capture: for each Pose in turn it shows a live preview, feeds
 * throttled analysis frames to an ML Kit face detector, and lets a PoseGate decide when the
 * shutter is enabled. A taken photo is written to a per-owner cache directory and detected again.
 * It becomes the pending capture only if exactly one centred face still matches the expected pose,
 * and the user then accepts or retakes it. Accepted files fill one slot per pose until the summary
 * screen returns them as file URIs with RESULT_OK, while errors return RESULT_CANCELED with an
 * "error" code. A generation counter, bumped whenever the camera stops, turns late callbacks from
 * an older session into no-ops, and render() rebuilds the whole screen from step, pending and
 * summary.
 */
package com.jalvemex.facecapture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

class FaceCaptureActivity : ComponentActivity() {
    companion object {
        /**
         * Weak reference to the most recently created instance, so cancelActive can reach it
         * without keeping it alive; onDestroy clears it only if it still points at that same
         * instance.
         */
        private var active: WeakReference<FaceCaptureActivity>? = null

        fun cancelActive() {
            // The finish is posted to the UI thread so cancelActive may be called from any thread;
            // it does nothing when no instance is alive.
            active?.get()?.let { activity -> activity.runOnUiThread { activity.finish() } }
        }
    }

    private lateinit var options: CaptureOptions
    private lateinit var root: LinearLayout
    private lateinit var guidance: TextView
    private lateinit var preview: PreviewView
    private lateinit var shutter: Button
    /**
     * One slot per Pose entry, indexed like step; null means that pose has no accepted capture
     * yet.
     */
    private val files = arrayOfNulls<File>(Pose.entries.size)
    /**
     * Index into Pose.entries of the pose being captured; on restore it is clamped to
     * 0..files.lastIndex.
     */
    private var step = 0
    /**
     * When true, render shows the review list of all captures instead of the camera.
     */
    private var summary = false
    /**
     * A saved photo that passed the re-check and awaits Accept or Retake; while it is set, the
     * camera is not started.
     */
    private var pending: File? = null
    private var capture: ImageCapture? = null
    private var provider: ProcessCameraProvider? = null
    private var detector: FaceDetector? = null
    private var analyzer: ImageAnalysis? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val gate = PoseGate()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Elapsed-realtime timestamp of the last frame sent to the detector; it is read and written
     * only by analyze on the executor thread.
     */
    private var lastFrame = 0L
    /**
     * Set just before RESULT_OK so that onDestroy keeps the files the caller receives.
     */
    private var returned = false
    /**
     * True while a detector call is in flight, so frames are processed one at a time; the complete
     * listener clears it.
     */
    @Volatile private var analyzing = false
    @Volatile private var foreground = false
    /**
     * True from the shutter press until the photo is either kept as pending or discarded; it
     * blocks frame analysis and the periodic shutter refresh.
     */
    @Volatile private var capturing = false
    @Volatile private var generation = 0

    // Re-evaluates the shutter state periodically so it turns off once the gate's observation goes stale.
    private val freshnessCheck = object : Runnable {
        override fun run() {
            // Ends the loop when in the background; onResume posts it again.
            if (!foreground) return
            // Review and summary screens have no live shutter, and after a restore straight into
            // them the shutter was never created, so the refresh is skipped there.
            if (!capturing && pending == null && !summary) {
                shutter.isEnabled = gate.allowed(SystemClock.elapsedRealtime())
            }
            handler.postDelayed(this, 150)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A missing or wrongly typed "options" extra finishes with the default cancelled result
        // and no error code.
        options = intent.getSerializableExtra("options") as? CaptureOptions ?: run {
            finish()
            return
        }
        // The owner must be 1 to 64 letters, digits, underscores or hyphens, e.g. "user_42" passes
        // and "a b" fails; its hash names the capture directory.
        if (!Regex("[A-Za-z0-9_-]{1,64}").matches(options.owner)) {
            finish()
            return
        }
        active = WeakReference(this)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
        }
        // Pads the content by the system bar insets plus 10 dp vertically and by 16 dp
        // horizontally.
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                dp(16),
                insets.systemWindowInsetTop + dp(10),
                dp(16),
                insets.systemWindowInsetBottom + dp(10)
            )
            insets
        }
        setContentView(root)
        // Back behaves like Cancel, so onDestroy deletes any captures not returned.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = finish()
        })

        // No permission request is made here; without CAMERA permission the activity ends with an
        // error code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("CAMERA_PERMISSION_REQUIRED")
            return
        }
        try {
            // Classification supplies the eye-open probabilities passed to the gate; faces whose
            // width is under 0.15 of the image width are not reported.
            detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.15f)
                    .enableTracking()
                    .build()
            )
        } catch (_: Throwable) {
            fail("FACE_DETECTOR_UNAVAILABLE")
            return
        }

        // Restored paths go through ownedFile and must still exist; empty strings stand for
        // unfilled slots, and indices beyond the slot count are ignored.
        savedState?.getStringArrayList("accepted")?.forEachIndexed { index, path ->
            if (index < files.size && path.isNotEmpty()) ownedFile(path)?.takeIf { it.exists() }?.let { files[index] = it }
        }
        step = (savedState?.getInt("step") ?: 0).coerceIn(0, files.lastIndex)
        pending = savedState?.getString("pending")?.let(::ownedFile)?.takeIf { it.exists() }
        // Summary is recomputed from the restored slots rather than saved, so it is only shown
        // when every slot is filled and nothing is pending.
        summary = files.all { it != null } && pending == null
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A string list cannot hold nulls here, so empty slots are saved as "", which the restore
        // in onCreate skips.
        outState.putStringArrayList("accepted", ArrayList(files.map { it?.absolutePath ?: "" }))
        outState.putInt("step", step)
        outState.putString("pending", pending?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        handler.post(freshnessCheck)
        // The options and detector checks skip the camera when onCreate stopped early; pending or
        // summary means no camera screen is showing.
        if (::options.isInitialized && detector != null && pending == null && !summary) startCamera()
    }

    override fun onPause() {
        foreground = false
        handler.removeCallbacks(freshnessCheck)
        // Clearing capturing alongside the generation bump in stopCamera lets a capture callback
        // from the old session only delete its file.
        capturing = false
        // The pause resets the gate with requireBlink true, which the resumed session then starts
        // from.
        stopCamera(requireBlink = true)
        super.onPause()
    }

    override fun onDestroy() {
        // Unbinding first means no analyzer callback reaches the detector after it is closed.
        stopCamera()
        detector?.close()
        executor.shutdown()
        // Captures are deleted when the activity finishes without returning a result, but kept
        // when the system destroys it to recreate it, so the recreated instance can reuse them.
        if (!returned && isFinishing) {
            (files.filterNotNull() + listOfNotNull(pending)).toSet().forEach { it.delete() }
        }
        // Only clears the reference when a newer instance has not already replaced it.
        if (active?.get() === this) active = null
        super.onDestroy()
    }

    /**
     * Background and text colours switch on options.dark.
     */
    private val bg get() = if (options.dark) Color.rgb(13, 18, 31) else Color.WHITE
    private val fg get() = if (options.dark) Color.WHITE else Color.rgb(15, 23, 42)
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Each visible string can be overridden through options.labels by key; poseLabel uses the
     * pose's name as both the key and the fallback.
     */
    private fun label(key: String, fallback: String) = options.labels[key] ?: fallback
    private fun poseLabel(index: Int) = label(Pose.entries[index].name, Pose.entries[index].name)

    private fun text(value: String, size: Float = 15f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(fg)
        setPadding(0, dp(8), 0, dp(8))
    }

    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        setTextColor(Color.WHITE)
        backgroundTintList = ColorStateList.valueOf(Color.rgb(79, 70, 229))
        setOnClickListener { action() }
    }

    fun render() {
        // Stops and invalidates any running session before its PreviewView is removed, since every
        // call rebuilds the entire view tree.
        stopCamera()
        root.removeAllViews()
        root.addView(text(label("title", "Face captures"), 21f).apply { setTypeface(typeface, Typeface.BOLD) })
        root.addView(text(label("reviewer", "Your reviewer decides KYC approval. These checks guide photo capture."), 12f))
        root.addView(button(label("cancel", "Cancel")) { finish() })

        if (summary) {
            renderSummary()
            return
        }

        // With three poses and step 1 the header reads "2/3 · " followed by the label of the
        // second pose.
        root.addView(text("${step + 1}/${files.size} · ${poseLabel(step)}", 18f))
        // A local copy lets the click lambdas below refer to this exact file even after pending
        // changes.
        val pendingFile = pending
        if (pendingFile != null) {
            root.addView(
                image(pendingFile),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            root.addView(text(label("review", "Check the complete face before accepting.")))
            root.addView(button(label("retake", "Retake")) {
                // The slot is cleared if it already holds this same file, so it never points at a
                // deleted capture.
                if (files[step] == pendingFile) files[step] = null
                pendingFile.delete()
                pending = null
                // The gate is reset without arguments so the retaken pose starts a fresh
                // observation.
                gate.reset()
                render()
            })
            root.addView(button(label("accept", "Accept capture")) {
                // An earlier capture for this pose is deleted before being replaced, unless it is
                // the same file.
                files[step]?.takeIf { it != pendingFile }?.delete()
                files[step] = pendingFile
                pending = null
                // Moves to the first empty slot rather than step + 1, e.g. after a retake chosen
                // from the summary with all other slots filled, missing is -1 and the summary
                // returns.
                val missing = files.indexOfFirst { it == null }
                if (missing == -1) summary = true else step = missing
                render()
            })
            return
        }

        // A new PreviewView is created on every render, and startCamera binds the preview use case
        // to it.
        preview = PreviewView(this).apply { scaleType = PreviewView.ScaleType.FIT_CENTER }
        root.addView(
            preview,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        guidance = text(label("starting", "Starting camera…"))
        root.addView(guidance)
        shutter = button(label("capture", "Capture")) { takePhoto() }
        // Stays disabled until analysis or the freshness loop finds the gate allowing a capture.
        shutter.isEnabled = false
        root.addView(shutter)
        // In the background the camera is left for onResume to start.
        if (foreground) startCamera()
    }

    private fun renderSummary() {
        val scroll = ScrollView(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        files.forEachIndexed { index, file ->
            list.addView(text(poseLabel(index), 17f))
            file?.let { list.addView(image(it), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180))) }
            list.addView(button("${label("retake", "Retake")} · ${poseLabel(index)}") {
                // Retaking from the summary deletes the accepted file at once and resets the gate
                // with true, before the camera screen for that pose is shown.
                files[index]?.delete()
                files[index] = null
                step = index
                summary = false
                gate.reset(true)
                render()
            })
        }
        scroll.addView(list)
        root.addView(
            scroll,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        root.addView(button(label("finish", "Use all three captures")) {
            // Existence is checked again because cache files can disappear while the summary is
            // shown; the first missing pose is then captured again.
            val missing = files.indexOfFirst { it == null || !it.exists() }
            if (missing >= 0) {
                summary = false
                step = missing
                render()
                return@button
            }
            returned = true
            setResult(
                Activity.RESULT_OK,
                Intent().putStringArrayListExtra("paths", ArrayList(files.map { Uri.fromFile(it!!).toString() }))
            )
            finish()
        })
    }

    private fun image(file: File) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = label("review", "Captured face preview")
        // Decodes at half width and height via inSampleSize 2; if decoding fails, the view is
        // returned without an image.
        val bitmap =
            BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 2 })
                ?: return@apply
        // The saved JPEG's EXIF orientation tag decides how the bitmap is turned before display;
        // ORIENTATION_NORMAL is used when the tag is absent.
        val orientation = ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
            }
        }
        // Draws a new bitmap through the matrix with filtering on, so the preview appears upright.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
    }

    private fun stopCamera(requireBlink: Boolean = false) {
        // Bumping the generation invalidates callbacks from the previous camera session.
        generation++
        analyzer?.clearAnalyzer()
        analyzer = null
        provider?.unbindAll()
        capture = null
        // The flag is handed unchanged to the gate: true on pause, false for a plain re-render.
        gate.reset(requireBlink)
        // The shutter may not exist yet, for example when the first render goes straight to review
        // or summary.
        if (::shutter.isInitialized) shutter.isEnabled = false
    }

    private fun startCamera() {
        // A non-null capture means a session is already bound, so repeated calls from onResume and
        // render do not bind twice.
        if (!foreground || isFinishing || pending != null || summary || !::preview.isInitialized || capture != null) return
        val currentGeneration = generation
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // The provider future can complete after a pause or a re-render, so the same guards
            // are checked again with the generation captured at the request.
            if (!foreground || isFinishing || currentGeneration != generation || capture != null) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                val previewUseCase = Preview.Builder()
                    .build()
                previewUseCase.setSurfaceProvider(preview.surfaceProvider)
                // Photos target 960×1280 while analysis uses smaller 640×480 frames;
                // keep-only-latest drops frames that arrive while the analyzer is busy.
                capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetResolution(Size(960, 1280))
                    .build()
                analyzer = ImageAnalysis.Builder()
                    .setTargetResolution(Size(640, 480))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply { setAnalyzer(executor) { frame -> analyze(frame, currentGeneration) } }
                // Unbinding first removes use cases left from an earlier session before the new
                // set is bound to this activity's lifecycle on the front camera.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, previewUseCase, capture, analyzer)
            } catch (_: Throwable) {
                // Any failure while getting or binding the camera ends the activity with an error
                // code.
                fail("CAMERA_START_FAILED")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    @OptIn(ExperimentalGetImage::class)
    private fun analyze(frame: ImageProxy, currentGeneration: Int) {
        val now = SystemClock.elapsedRealtime()
        val media = frame.image
        // Frames less than 100 ms after the last processed one are dropped, e.g. with lastFrame at
        // 1000 a frame at 1050 is closed unused and one at 1100 is processed.
        if (!foreground || isFinishing || media == null || currentGeneration != generation || capturing || analyzing || now - lastFrame < 100) {
            frame.close()
            return
        }
        analyzing = true
        lastFrame = now
        // For 90° or 270° rotation the sides are swapped to match the upright image the detector
        // works on, e.g. a 640×480 frame at 270° gives width 480 and height 640.
        val width = if (frame.imageInfo.rotationDegrees % 180 == 0) frame.width else frame.height
        val height = if (frame.imageInfo.rotationDegrees % 180 == 0) frame.height else frame.width
        try {
            // Success and failure listeners run on the main executor because they touch views; the
            // complete listener releases the frame and the in-flight flag after either.
            detector!!.process(InputImage.fromMediaImage(media, frame.imageInfo.rotationDegrees))
                .addOnSuccessListener(ContextCompat.getMainExecutor(this)) { faces ->
                    if (!foreground || isFinishing || currentGeneration != generation || capturing) return@addOnSuccessListener
                    // singleOrNull yields null for zero or several faces, so the gate then
                    // receives NaN angles and aligned is false.
                    val face = faces.singleOrNull()
                    val aligned = face?.let { centered(it, width, height) } == true
                    gate.observe(
                        pose,
                        faces.size,
                        face?.headEulerAngleY ?: Float.NaN,
                        face?.headEulerAngleZ ?: Float.NaN,
                        face?.leftEyeOpenProbability,
                        face?.rightEyeOpenProbability,
                        aligned,
                        now
                    )
                    // Readiness is judged against the current time rather than the frame's
                    // timestamp.
                    val ready = gate.allowed(SystemClock.elapsedRealtime())
                    shutter.isEnabled = ready
                    // Messages are chosen in priority order: face count, framing, blink,
                    // readiness, then the pose with "Hold still".
                    val message = when {
                        faces.size > 1 -> label("oneFace", "Only one face should be visible")
                        faces.isEmpty() || !aligned -> label("center", "Place your complete face in the camera")
                        !gate.blinkComplete ->
                            label("blink", "Look straight and blink once")
                        ready -> label("ready", "Ready — capture now")
                        else -> "${label(pose.name, pose.name)} · ${label("hold", "Hold still")}"
                    }
                    // The text is only assigned when it differs from what is shown, not on every analysed frame.
                    if (message != guidance.text.toString()) guidance.text = message
                }
                .addOnFailureListener(ContextCompat.getMainExecutor(this)) {
                    // Only the current session reacts; the gate reset with true makes the next
                    // attempt start over.
                    if (currentGeneration == generation) {
                        gate.reset(true)
                        shutter.isEnabled = false
                        guidance.text = label("detectionFailed", "Face detection failed. Retry or cancel.")
                    }
                }
                .addOnCompleteListener { analyzing = false; frame.close() }
        } catch (_: Throwable) {
            // A synchronous throw from building the input or starting detection also releases the
            // frame, and the failure is posted to the main thread because this runs on the
            // executor.
            analyzing = false
            frame.close()
            ContextCompat.getMainExecutor(this).execute {
                if (currentGeneration == generation) fail("FACE_DETECTOR_UNAVAILABLE")
            }
        }
    }

    /**
     * A face counts as centred when its box is at least 100 px on each side, lies fully inside the
     * frame, and has its centre x within the middle 60 %, e.g. 96..384 for a width of 480.
     */
    private fun centered(face: Face, width: Int, height: Int): Boolean {
        val box = face.boundingBox
        val centerX = box.centerX()
        return box.width() >= 100 && box.height() >= 100 && box.left >= 0 && box.top >= 0 &&
            box.right <= width && box.bottom <= height && centerX in (width * 0.2f).toInt()..(width * 0.8f).toInt()
    }

    private val pose: Pose get() = Pose.entries[step]

    private fun takePhoto() {
        // The gate is checked again at press time because the shutter state may lag behind it by
        // up to one refresh.
        if (!foreground || capturing || !gate.allowed(SystemClock.elapsedRealtime())) return
        val usedCapture = capture ?: return
        val currentGeneration = generation
        // The pose and generation are captured now, since step or the session can change before
        // the callback arrives.
        val expectedPose = pose
        capturing = true
        shutter.isEnabled = false
        // The directory name is the SHA-256 hex of the owner, derived the same way in ownedFile,
        // so restored paths match.
        val owner = MessageDigest.getInstance("SHA-256")
            .digest(options.owner.toByteArray()).joinToString("") { "%02x".format(it) }
        val directory = File(cacheDir, "jalvemex-kyc-captures/$owner").apply { mkdirs() }
        // The UUID_POSE.jpg naming is what ownedFile's pattern accepts on restore.
        val file = File(directory, "${UUID.randomUUID()}_${expectedPose.name}.jpg")
        try {
            usedCapture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    // A failed capture removes any partial file and resets the gate so the user
                    // can retry.
                    override fun onError(error: ImageCaptureException) {
                        file.delete()
                        capturing = false
                        gate.reset()
                        guidance.text = label("captureFailed", "Capture failed. Please retry.")
                    }

                    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
                        // A photo finishing after a pause, finish or re-render is discarded
                        // without a message.
                        if (!foreground || isFinishing || currentGeneration != generation) {
                            file.delete()
                            capturing = false
                            return
                        }
                        try {
                            // Re-check the saved photo so the accepted image still shows the expected pose.
                            val image = InputImage.fromFilePath(this@FaceCaptureActivity, Uri.fromFile(file))
                            detector!!.process(image)
                                .addOnSuccessListener(ContextCompat.getMainExecutor(this@FaceCaptureActivity)) { faces ->
                                    val face = faces.singleOrNull()
                                    // The saved photo's dimensions are swapped by rotation the
                                    // same way as the analysis frames before the centring test.
                                    val aligned = face != null && centered(
                                        face,
                                        if (image.rotationDegrees % 180 == 0) image.width else image.height,
                                        if (image.rotationDegrees % 180 == 0) image.height else image.width
                                    )
                                    // The photo is kept only if the session is still current,
                                    // exactly one face is centred, and PoseGate.poseMatches
                                    // accepts its yaw and roll for the pose expected at capture
                                    // time.
                                    if (foreground && !isFinishing && currentGeneration == generation && face != null &&
                                        aligned && PoseGate.poseMatches(expectedPose, face.headEulerAngleY, face.headEulerAngleZ)
                                    ) {
                                        capturing = false
                                        pending = file
                                        // With pending set, render stops the camera and shows the
                                        // review screen.
                                        render()
                                    } else {
                                        file.delete()
                                        capturing = false
                                        gate.reset()
                                        guidance.text = label("moved", "Face moved during capture. Please retry.")
                                    }
                                }
                                .addOnFailureListener(ContextCompat.getMainExecutor(this@FaceCaptureActivity)) {
                                    file.delete()
                                    capturing = false
                                    gate.reset()
                                    guidance.text = label("captureFailed", "Capture failed. Please retry.")
                                }
                        } catch (_: Throwable) { file.delete(); capturing = false; gate.reset() }
                    }
                }
            )
        } catch (_: Throwable) {
            // A synchronous throw from takePicture leaves no photo, so the same cleanup as onError
            // applies.
            file.delete()
            capturing = false
            gate.reset()
            guidance.text = label("captureFailed", "Capture failed. Please retry.")
        }
    }

    // Accepts only capture files inside this owner's cache directory with the expected name format.
    private fun ownedFile(path: String): File? = try {
        // canonicalFile resolves ".." segments and symbolic links, so a path is judged by where it
        // really points.
        val file = File(path).canonicalFile
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(options.owner.toByteArray()).joinToString("") { "%02x".format(it) }
        val directory = File(cacheDir, "jalvemex-kyc-captures/$digest").canonicalFile
        // The parent must be exactly the owner's directory, so files in its subdirectories are
        // rejected, and only the three pose names in the pattern are accepted.
        val valid = file.parentFile == directory && file.name.matches(Regex("[a-f0-9-]+_(STRAIGHT|LEFT|RIGHT)\\.jpg"))
        if (valid) file else null
    } catch (_: Exception) { null }

    private fun fail(code: String) {
        // Every failure returns RESULT_CANCELED with an "error" extra carrying the given code.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("error", code))
        finish()
    }
}
