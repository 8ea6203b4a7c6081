package com.example.mazina_neurolink

import android.bluetooth.BluetoothManager
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.boby.bluetoothconnect.LinkManager
import com.boby.bluetoothconnect.bean.BrainWave
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkAuthApi
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.stubs.AppServerStub
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView

/**
 * Drives the app as a user would under Robolectric: starts the server stand-in, launches
 * MainActivity, reads the Compose semantics trees of all windows and clicks or types into them
 * (the Compose test artifacts are not served here).
 */
class AppDriver(manifest: File = File("stubs/server/update-manifest.json")) {
    val server = AppServerStub(8089, manifest).start()
    lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    init {
        // ClientLogger is a process-wide object: a flush pending when the last test ended was dropped with it.
        ClientLogger::class.java.getDeclaredField("flushScheduled").apply { isAccessible = true }.setBoolean(ClientLogger, false)
        // The host's WebView engine: a current one, as on a device kept up to date.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
    }

    /** Registers an account on the server and saves its login, as a user who signed in earlier. */
    fun signIn(email: String = "anna@example.com", password: String = "secret1") {
        val done = CountDownLatch(1)
        BrainLinkAuthApi.register("Анна", "+79990000000", email, password, password, true, {
            BrainLinkAuthApi.login(email, password, { r ->
                AuthSessionStore(RuntimeEnvironment.getApplication()).saveSession(r.accessToken, r.userId, r.email, r.name)
                done.countDown()
            }, { fail(it) })
        }, { fail(it) })
        done.await(5, TimeUnit.SECONDS)
    }

    /** Permissions granted, Bluetooth on, "Подключение" pressed and the headset found. */
    fun connectHeadset(address: String = "AA:BB:CC:DD:EE:FF") {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*BluetoothPermissionHelper.getMissingPermissions(activity).toTypedArray())
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        click("Подключение")
        linkManager.onConnectListener.onConnectSuccess(BlueConnectDevice(address))
        waitFor("the device check") { activity.connectionMessage.contains("не активирован") }
    }

    fun launch(): MainActivity {
        // Frames only when the clock moves, so that never-ending animations cannot spin idle().
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        return activity
    }

    /** The user leaves the app and comes back to it. */
    fun pauseAndResume() {
        controller.pause().resume()
        idle()
    }

    /**
     * Closes the app and stops the server. The activity is destroyed and its last frames run, so
     * that Compose's frame dispatcher, which outlives the test, has nothing left pending.
     */
    fun stop() {
        if (::controller.isInitialized) {
            controller.pause().stop().destroy()
            idle(100)
        }
        server.stop()
    }

    val linkManager: LinkManager
        get() = MainActivity::class.java.getDeclaredField("linkManager").apply { isAccessible = true }.get(activity) as LinkManager

    /** Moves the main looper's clock by [ms], frame by frame. */
    fun idle(ms: Long = 200) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Lets worker threads (HTTP) and the main looper run until [condition] holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        fail("timed out waiting for $what; texts: ${texts()}")
    }

    @Suppress("UNCHECKED_CAST")
    fun windowRoots(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        return (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun descendants(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()

    /** Runs the frames that are due, so that what is read is the screen the user would see. */
    private fun frame() = idle(40)

    fun webView(): WebView {
        frame()
        return windowRoots().flatMap(::descendants).filterIsInstance<WebView>().last()
    }

    private fun nodes(): List<SemanticsNode> {
        frame()
        return windowRoots().flatMap(::descendants).filterIsInstance<ViewRootForTest>()
            .flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::flatten)

    private fun textsOf(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun hasText(t: String) = texts().any { t in it }

    fun click(t: String) {
        val node = nodes().firstOrNull { t in textsOf(it) && SemanticsActions.OnClick in it.config }
            ?: fail("no clickable node with text '$t'; texts: ${texts()}") as Nothing
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { label in textsOf(it) && SemanticsActions.SetText in it.config }
            ?: fail("no text field '$label'; texts: ${texts()}") as Nothing
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun wave(att: Int = 50, med: Int = 40, signal: Int = 20, battery: Int = 80) = BrainWave().apply {
        this.att = att; this.med = med; this.signal = signal; batteryCapacity = battery; heartRate = 72
        temperature = 36.6f; hardwareversion = 3; hrv = intArrayOf(700, 710)
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Signed in, headset connected and (behind the device check) authorized, session started. */
    fun startSession(): AppServerStub.Session {
        signIn()
        launch()
        connectHeadset()
        activity.isDeviceAuthorized = true
        click("Начать сеанс")
        waitFor("the cabinet") { activity.currentScreen == AppScreen.CABINET }
        return synchronized(server) { server.sessions.values.single() }
    }

    /** Moves the main looper's clock by [ms] in one step. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Ticks the first checkbox on screen (the consent of the register form). */
    fun tick() {
        val node = nodes().first { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun screenshot(view: View, file: File) {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
