// Stands in for the phone and its user, which Robolectric does not give: it puts the camera in,
// brings the network online, grants permissions, lets time pass until the screen settles, reads
// the texts on screen (the Compose semantics of every window), taps them, and draws the screen
// into a PNG.
package stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    /**
     * Puts the camera and the keystore in and brings the network online, as on a phone in use.
     * The screen draws a frame only as time passes, so that an endless animation (a spinner) lets
     * the main looper come to rest.
     */
    fun setUp(context: Context) {
        ShadowChoreographer.setPaused(true)
        CameraStandIn.install(context)
        KeystoreStandIn.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private val started = mutableListOf<ActivityController<*>>()

    /** The user starts [activity]; [onCreated] sees it once created. */
    fun <T : Activity> start(activity: Class<T>, onCreated: (T) -> Unit = {}): ActivityController<T> =
        Robolectric.buildActivity(activity).create()
            .also { started += it }
            .also { onCreated(it.get()) }
            .start().postCreate(null).resume().visible()

    /**
     * The user leaves the activities started here, which end; call it after each app start, so
     * that nothing of it runs on into the next.
     */
    fun close() {
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user grants [permissions]. */
    fun grant(context: Context, vararg permissions: String) {
        shadowOf(context as android.app.Application).grantPermissions(*permissions)
    }

    /**
     * Lets time pass, the main looper's and the real one, until [condition] holds or [timeoutMs]
     * have passed on the main looper's clock (and half as long in real time, for the work of other
     * threads); returns whether it holds.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val realDeadline = System.nanoTime() + timeoutMs * 500_000
        var waited = 0L
        if (condition()) return true
        while (waited < timeoutMs || System.nanoTime() < realDeadline) {
            looper.idleFor(Duration.ofMillis(STEP_MS))
            // Compose lays out what changed when a frame is drawn; the screen draws none here.
            windows().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
            waited += STEP_MS
            if (condition()) return true
            Thread.sleep(REAL_STEP_MS)
        }
        return condition()
    }

    /** Lets [ms] pass. */
    fun pass(ms: Long) {
        waitFor(ms) { false }
    }

    /** Waits until [text] is on screen; returns whether it came. */
    fun waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(timeoutMs) { text in texts() }

    /** The texts on screen, window by window, the topmost last. */
    fun texts(): List<String> = nodes().mapNotNull { label(it) }

    /**
     * Taps the element showing [text] (or described so), in the topmost window that shows it, once
     * it shows.
     */
    fun tap(text: String) {
        waitForText(text)
        val shown = nodes().filter { label(it) == text }.ifEmpty { error("\"$text\" is not on screen: ${texts()}") }
        // Of a title and a button of the same name, the button.
        click(shown.lastOrNull { node -> generateSequence(node) { it.parent }.any { it.config.contains(SemanticsActions.OnClick) } } ?: shown.last())
    }

    /** Taps the lowest element on screen that can be tapped and shows no text, such as a shutter. */
    fun tapUnlabelled() {
        fun showsText(node: SemanticsNode): Boolean = label(node) != null || node.children.any { showsText(it) }
        click(nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && !showsText(it) }
            .maxByOrNull { it.boundsInRoot.bottom } ?: error("nothing unlabelled to tap: ${texts()}"))
    }

    private fun label(node: SemanticsNode): String? =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    private fun click(node: SemanticsNode) {
        var clickable: SemanticsNode? = node
        while (clickable != null && clickable.config.getOrNull(SemanticsActions.OnClick) == null &&
            clickable.config.getOrNull(SemanticsProperties.Disabled) == null
        ) {
            clickable = clickable.parent
        }
        checkNotNull(clickable) { "${label(node)} cannot be tapped" }
        // A disabled element takes no tap.
        if (clickable.config.getOrNull(SemanticsProperties.Disabled) == null) {
            clickable.config[SemanticsActions.OnClick].action?.invoke()
        }
        // The screen shows what the tap did at the next frame.
        pass(STEP_MS)
    }

    /** The user types [text] into the field labelled [label], in place of what it holds. */
    fun type(label: String, text: String) {
        waitForText(label)
        val field = nodes(merged = true).lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        } ?: error("no field \"$label\" on screen: ${texts()}")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        // The screen shows what was typed at the next frame.
        pass(STEP_MS)
    }

    /** Draws the windows on screen, the activity's first, into the PNG [file]. */
    fun screenshot(file: File): File {
        val roots = windows()
        val main = roots.first()
        val bitmap = Bitmap.createBitmap(main.width.coerceAtLeast(1), main.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val location = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The app's windows on screen (windows left by an earlier app start belong to another app). */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { manager ->
        manager.viewRootNames.mapNotNull { manager.getRootView(it) }
            .filter { it.isShown && it.context.applicationContext === RuntimeEnvironment.getApplication() }
    }

    private fun nodes(merged: Boolean = false): List<SemanticsNode> = windows()
        .flatMap { composeRoots(it) }
        .flatMap { root ->
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
            all(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
        }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup && view.isShown -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private const val STEP_MS = 100L
    private const val REAL_STEP_MS = 20L
}
