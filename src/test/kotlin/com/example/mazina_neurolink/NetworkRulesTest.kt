/*
 * Tests the update check, APK download, WebView version check and client log queue against local
 * HTTP servers on port 8089. The update and download tests write a manifest to a temp file and
 * serve it with an APK through AppServerStub. Each then blocks on a latch until the asynchronous
 * callback answers. The WebView rule is checked directly on Info values. The log test runs its own
 * HttpServer, whose scripted status codes drive the queue's retries and drops while the main
 * looper is advanced in virtual time. Every server binds the same port, so each one is stopped in
 * a finally block before the next starts.
 */
package com.example.mazina_neurolink

import android.content.Context
import android.os.Looper
import com.example.mazina_neurolink.network.ApkUpdater
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.network.UpdateChecker
import com.example.mazina_neurolink.network.WebViewHealth
import com.example.mazina_neurolink.stubs.AppServerStub
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules of the update check, the APK check, the WebView check and the client log's queue. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs block while a stub serves the given manifest and APK. The stub is stopped in finally
     * even when an assertion throws, so the next call can bind port 8089 again.
     */
    private fun <T> withServer(manifest: String, apk: File = File("target/android/update.apk"), block: () -> T): T {
        val file = File.createTempFile("manifest", ".json").apply { writeText(manifest) }
        val server = AppServerStub(8089, file, apk).start()
        try { return block() } finally { server.stop() }
    }

    /**
     * Returns the offer passed to UpdateChecker's callback, or null when there is none. The
     * 10-second await fails the test instead of letting it hang if the callback never comes.
     */
    private fun check(): UpdateChecker.UpdateInfo? {
        val done = CountDownLatch(1)
        var offer: UpdateChecker.UpdateInfo? = null
        // The latch's countDown and await order the write to offer before the read after it, even
        // if the callback runs on another thread.
        UpdateChecker.check(context) { offer = it; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return offer
    }

    @Test
    fun updateIsOfferedOnlyWhenStrictlyNewerRequiredBelowMinimumAndByInstallSource() {
        // No offer is expected at versionCode 1, but one is expected at 2, which matches the
        // strictly-newer rule in the test's name.
        withServer("""{"versionCode": 1, "apkUrl": "/a.apk"}""") { assertNull(check()) }
        withServer("""{"versionCode": 2, "versionName": "1.1.0", "minSupportedVersionCode": 2, "apkUrl": "/a.apk"}""") {
            val sideloaded = check()!!
            assertTrue(sideloaded.isRequired)
            assertTrue(sideloaded.selfInstall)
            assertEquals("http://127.0.0.1:8089/a.apk", sideloaded.openUrl)

            // Marking the app as installed from the Play store switches the same manifest from a
            // self-installed APK to store links.
            shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
            val fromPlay = check()!!
            assertFalse(fromPlay.selfInstall)
            assertEquals("market://details?id=${context.packageName}", fromPlay.openUrl)
            assertEquals("https://play.google.com/store/apps/details?id=${context.packageName}", fromPlay.fallbackUrl)
        }
        // With minSupportedVersionCode 1 instead of 2, the offer is still made but is no longer
        // required.
        withServer("""{"versionCode": 2, "minSupportedVersionCode": 1, "apkUrl": "/a.apk"}""") { assertFalse(check()!!.isRequired) }
    }

    /**
     * Returns "ready:" plus the downloaded file's name, or the failure text. The progress callback
     * is left empty.
     */
    private fun download(expectedVersionCode: Long): String {
        val done = CountDownLatch(1)
        var outcome = ""
        ApkUpdater.download(context, "http://127.0.0.1:8089/api/v1/app/android/app.apk", expectedVersionCode, {},
            { outcome = "ready:" + it.name; done.countDown() }, { outcome = it; done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun downloadedApkMustBeAtLeastTheOfferedVersion() {
        withServer("{}") {
            // The same served update.apk passes when version 2 is expected and is refused when 3
            // is expected.
            assertEquals("ready:update.apk", download(2))
            assertEquals("на сервере другая версия", download(3))
        }
    }

    @Test
    fun downloadedApkOfAnotherPackageIsRefused() {
        // A separate test: Robolectric keeps the first archive it read at a path for the whole test.
        withServer("{}", apk = File("/usr/share/android-framework-res/framework-res.apk")) {
            // The framework resources archive is refused even with an expected version of 0, so
            // the package check applies independently of the version check.
            assertEquals("на сервере другая версия", download(0))
        }
    }

    @Test
    fun webViewIsOutdatedWhenMissingOrBelowNinety() {
        // A missing version counts as outdated, and 89 is below the limit of 90. A version that is
        // not a number, like beta, is not treated as outdated.
        assertTrue(WebViewHealth.Info(null, null).isOutdated)
        assertTrue(WebViewHealth.Info("com.google.android.webview", "89.0.4389").isOutdated)
        assertFalse(WebViewHealth.Info("com.google.android.webview", "90.0.1").isOutdated)
        assertFalse(WebViewHealth.Info("com.google.android.webview", "beta").isOutdated)
    }

    @Test
    fun clientLogKeepsNewest300AndRetriesOnlyServerErrorsAnd429() {
        // Each request takes the next scripted status code. Once the list is empty, every request
        // gets 200.
        val answers = ArrayDeque(listOf(500, 429, 400))
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0)
        server.createContext("/api/v1/client-logs") { exchange ->
            exchange.requestBody.readBytes()
            requests.incrementAndGet()
            // The handler runs on the server's own thread, so the deque is popped under a lock. A
            // length of -1 sends no response body.
            exchange.sendResponseHeaders(synchronized(answers) { answers.removeFirstOrNull() } ?: 200, -1)
            exchange.close()
        }
        server.start()
        try {
            // ClientLogger is a singleton, so its private flushScheduled flag is reset to false by
            // reflection before init.
            ClientLogger::class.java.getDeclaredField("flushScheduled").apply { isAccessible = true }.setBoolean(ClientLogger, false)
            ClientLogger.init(context, "1.0.0", { "" }, { "" })
            // 310 events go in and 300 are kept: the ten oldest, e0 to e9, are dropped, so the
            // queue starts at e10.
            repeat(310) { ClientLogger.info("e$it", "Событие $it") }
            // Re-reads the persisted queue from shared preferences on every call, so each check
            // sees the current state.
            val queue = { JSONArray(context.getSharedPreferences("brainlink_client_log", 0).getString("queue", "[]")) }
            assertEquals(300, queue().length())
            assertEquals("e10", queue().getJSONObject(0).getString("event"))

            // 500, then 429 a minute later: nothing leaves the queue; then 400: that batch is dropped.
            val sizes = mutableListOf<Int>()
            // Each round idles the main looper in 1-second steps, up to 500 times, until request
            // number expected has arrived. It then sleeps 200 ms so the response can be handled.
            for (expected in 1..5) {
                repeat(500) {
                    if (requests.get() < expected) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                        Thread.sleep(5)
                    }
                }
                Thread.sleep(200)
                sizes += queue().length()
            }
            // The trace is 500 and 429, where all 300 stay; 400, where one batch of 100 is
            // dropped; then two 200s that remove 100 each.
            assertEquals(listOf(300, 300, 200, 100, 0), sizes)
        } finally {
            // A delay of 0 releases the port at once.
            server.stop(0)
        }
    }
}
