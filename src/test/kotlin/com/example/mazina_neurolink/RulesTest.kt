/*
 * Drives MainActivity through an AppDriver, which holds the activity, a fake server with its
 * sessions, accounts and logged events, and a fake headset link manager. The driver is stopped
 * after every test. Each test feeds input through clicks, direct activity calls, headset listener
 * callbacks or Robolectric shadows. It then advances virtual time and checks status texts,
 * screens, session records and the event log. Rules that read private fields or the wall clock are
 * reached by reflection. The server's session data is read under synchronized(app.server), the
 * same lock the tests hold when they change it.
 */
package com.example.mazina_neurolink

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import com.boby.bluetoothconnect.bean.Gravity
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.permissions.BluetoothPermissionHelper
import com.example.mazina_neurolink.ui.screens.CabinetBridge
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths that the app's jobs rest on, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own driver.
     */
    private val app = AppDriver()

    @After fun stopServer() = app.stop()

    private fun status() = app.activity.statusText

    /**
     * Counts occurrences rather than checking presence, so an event logged twice fails a test that
     * expects one.
     */
    private fun logged(event: String) = app.server.loggedEvents().count { it == event }

    /** A page's camera/microphone request, as the cabinet WebView hands it over. */
    class PageRequest(private val host: String, private vararg val wanted: String) : PermissionRequest() {
        /**
         * Stays null until grant is called, which tells an unanswered request apart from an empty
         * grant.
         */
        var granted: List<String>? = null
        var denied = false
        /**
         * The origin is built from host, so a test can pose as the cabinet's host or as a foreign
         * site.
         */
        override fun getOrigin(): Uri = Uri.parse("http://$host/")
        override fun getResources(): Array<String> = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** Answers the system's permission dialog with the current grant state, as the dialog would. */
    private fun answerPermissionDialog() {
        // Drains every activity started for a result and keeps the last permission request. The
        // call to last throws if no dialog was opened.
        val request = generateSequence { shadowOf(app.activity).nextStartedActivityForResult }
            .last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Each result mirrors the current grant state, so a test grants a permission before
        // calling this to act as a user who allowed it.
        val results = names.map { app.activity.checkSelfPermission(it) }.toIntArray()
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        app.idle()
    }

    /**
     * Drains the started-activity queue, so each call sees only what was started since the
     * previous call.
     */
    private fun startedActions() =
        generateSequence { shadowOf(app.activity).nextStartedActivity }.map { it.action }.toList()

    @Test
    fun registerAndResetFormsCheckInOrder() {
        val a = app.launch()
        // The checks run in a fixed order: empty fields, e-mail format, consent, matching
        // passwords, then length. Each step fixes one field so the next message appears.
        a.registerUser()
        assertEquals("Заполните все поля", status())
        a.registerName = "Анна"; a.registerPhone = "+7999"; a.registerEmail = "anna@"
        // The trailing space in the confirmation makes the passwords differ, so no trimming
        // happens before they are compared.
        a.registerPassword = "12345"; a.registerPasswordConfirm = "12345 "
        a.registerUser()
        assertEquals("Введите корректный e-mail", status())
        a.registerEmail = "anna@example.com"
        a.registerUser()
        assertEquals("Отметьте согласие на обработку персональных данных", status())
        a.registerConsent = true
        a.registerUser()
        assertEquals("Пароли не совпадают", status())
        a.registerPasswordConfirm = "12345"
        a.registerUser()
        // The passwords 12345 now match, and their five characters fail the minimum of 6.
        assertEquals("Пароль должен быть не короче 6 символов", status())

        // Password reset checks in the same order: an empty code, then a mismatch, then a password
        // shorter than 6.
        a.confirmPasswordReset("anna@example.com", "", "secret1", "secret1")
        assertEquals("Заполните все поля", status())
        a.confirmPasswordReset("anna@example.com", "123456", "secret1", "secret2")
        assertEquals("Пароли не совпадают", status())
        a.confirmPasswordReset("anna@example.com", "123456", "12345", "12345")
        assertEquals("Пароль должен быть не короче 6 символов", status())
        // No failed form may create an account on the server.
        assertTrue(app.server.accounts.isEmpty())
    }

    @Test
    fun signalLabelsAndPoorSignalIsLoggedOnlyAfterTwentySeconds() {
        app.signIn()
        app.launch()
        app.connectHeadset()
        val data = app.linkManager.eegPowerDataListener
        // Signal 30 is good, 31 and 80 are medium, and 81 is weak, so the bands end at 30 and 80
        // inclusive.
        for ((signal, label) in listOf(30 to "Хороший", 31 to "Средний", 80 to "Средний", 81 to "Слабый")) {
            data.onBrainWavedata("A", app.wave(signal = signal))
            assertEquals(label, app.activity.signalLabel)
        }
        // The rule reads the wall clock: the start of the poor run is moved back instead of waiting.
        val since = MainActivity::class.java.getDeclaredField("poorSignalSinceMs").apply { isAccessible = true }
        // A poor run starts at 150 and is moved back 19 seconds, then a signal of 10 ends it, one
        // second short of the rule. Neither poor_signal nor signal_ok may be logged.
        data.onBrainWavedata("A", app.wave(signal = 150))
        since.setLong(app.activity, System.currentTimeMillis() - 19_000)
        data.onBrainWavedata("A", app.wave(signal = 150))
        data.onBrainWavedata("A", app.wave(signal = 10))
        // The zero count is only read once some event has reached the server, so it is not read
        // before any upload has happened.
        app.advance(5_000)
        app.waitFor("the log") { app.server.loggedEvents().isNotEmpty() }
        assertEquals(0, logged("poor_signal") + logged("signal_ok"))

        data.onBrainWavedata("A", app.wave(signal = 150))
        // Moved back 20 seconds, the run reaches the limit. Two more poor samples still give
        // exactly one poor_signal, and the recovery gives one signal_ok.
        since.setLong(app.activity, System.currentTimeMillis() - 20_000)
        data.onBrainWavedata("A", app.wave(signal = 150))
        data.onBrainWavedata("A", app.wave(signal = 150))
        data.onBrainWavedata("A", app.wave(signal = 10))
        app.waitFor("poor_signal and signal_ok") { logged("signal_ok") == 1 }
        assertEquals(1, logged("poor_signal"))
    }

    @Test
    fun scanTimesOutRetriesUpToTheLimitAndStopCancelsTheRetry() {
        app.signIn()
        val a = app.launch()
        // Grants the missing Bluetooth permissions first, so only the adapter state decides
        // whether a scan starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*BluetoothPermissionHelper.getMissingPermissions(a).toTypedArray())
        val adapter = shadowOf(a.getSystemService(BluetoothManager::class.java)!!.adapter)
        adapter.setEnabled(false)
        app.click("Подключение")
        assertEquals("Bluetooth выключен", a.connectionMessage)
        adapter.setEnabled(true)

        app.click("Подключение")
        // Each attempt times out after 12 seconds, and the next one follows 15 seconds later.
        // After the third timeout the final failure message replaces the retry message.
        for (attempt in 1..3) {
            assertEquals("Поиск обруча... попытка $attempt/3", a.connectionMessage)
            assertTrue(app.linkManager.scanning)
            app.advance(12_000)
            if (attempt < 3) {
                assertEquals("Ошибка подключения: Время ожидания подключения истекло", a.connectionMessage)
                app.advance(15_000)
            }
        }
        assertTrue(a.connectionMessage.startsWith("Подключение не удалось."))
        assertFalse(a.isScanning)

        // Stopping 12 seconds in, then running past the 15-second retry delay, checks that no
        // further scan starts.
        app.click("Подключение")
        app.advance(12_000)
        app.click("Остановить поиск")
        app.advance(20_000)
        assertEquals("Подключение остановлено", a.connectionMessage)
        assertFalse(app.linkManager.scanning)

        // Logging out while a retry is pending cancels it: no scan starts on the welcome screen.
        app.click("Подключение")
        app.advance(12_000)
        app.click("Меню")
        app.click("Выйти")
        app.advance(20_000)
        assertEquals("Обруч не подключён", a.connectionMessage)
        assertFalse(app.linkManager.scanning)
    }

    @Test
    fun summaryAveragesRawGravityAndRrOverTheirOwnCounts() {
        // Attention 40 and 60 average to 50. The 64 raw values of 10 average to 10. Gravity
        // averages to X (1+3)/2 = 2 and Z (3+5)/2 = 4.
        val session = app.startSession()
        val data = app.linkManager.eegPowerDataListener
        data.onBrainWavedata("A", app.wave(att = 40))
        data.onBrainWavedata("A", app.wave(att = 60))
        repeat(64) { data.onRawData("A", 10) }
        repeat(10) { data.onRawData("A", 1000) } // an unfinished batch is not counted
        data.onGravity("A", Gravity().apply { X = 1; Y = 2; Z = 3 })
        data.onGravity("A", Gravity().apply { X = 3; Y = 4; Z = 5 })
        // The list supplies 800 and 810. With an empty list the second argument, 900, counts, and
        // 0 is skipped. The average is 2510 / 3.
        data.onRR("A", arrayListOf(800, 810), 0)
        data.onRR("A", arrayListOf(), 900)
        data.onRR("A", arrayListOf(), 0)
        app.advance(2_000)
        app.waitFor("a chunk") { synchronized(app.server) { session.chunks.isNotEmpty() } }
        val summary = synchronized(app.server) { session.chunks.first() }.getJSONObject("summary")
        assertEquals(50, summary.getInt("attentionAvg"))
        assertEquals(10, summary.getInt("rawValue"))
        assertEquals(2.0, summary.getDouble("gravityX"), 1e-9)
        assertEquals(4.0, summary.getDouble("gravityZ"), 1e-9)
        assertEquals((800 + 810 + 900) / 3.0, summary.getDouble("rrIntervalAvg"), 1e-9)
    }

    @Test
    fun chunkUploadKeepsOneRequestInFlightAndCountsFailures() {
        val session = app.startSession()
        // The private sender is called twice in a row. The second call finds a request in flight
        // and sends nothing, so only one chunk, holding one sample, arrives.
        val send = MainActivity::class.java.getDeclaredMethod("sendCollectedSamplesChunk").apply { isAccessible = true }
        val data = app.linkManager.eegPowerDataListener
        data.onBrainWavedata("A", app.wave())
        send.invoke(app.activity)
        data.onBrainWavedata("A", app.wave())
        send.invoke(app.activity)
        app.waitFor("the chunk") { synchronized(app.server) { session.chunks.size } == 1 }
        app.advance(100)
        assertEquals(1, synchronized(app.server) { session.chunks.first() }.getJSONArray("samples").length())

        synchronized(app.server) { session.endReason = "ended_elsewhere" } // chunks are refused from now on
        // Two more samples on 2-second ticks both fail. The second wait needs more than 3 logged
        // events, so later events have had time to arrive, yet chunk_failed is still logged only
        // once.
        repeat(2) {
            data.onBrainWavedata("A", app.wave())
            app.advance(2_000)
        }
        app.waitFor("chunk_failed") { logged("chunk_failed") == 1 }
        app.advance(3_000)
        app.waitFor("more log") { logged("chunk_failed") == 1 && app.server.loggedEvents().size > 3 }
        assertEquals(1, logged("chunk_failed"))
    }

    @Test
    fun sessionEndIsTriedThreeTimesThenEndedLocally() {
        app.startSession()
        // With no session on the server, every end request fails with "session not found".
        synchronized(app.server) { app.server.sessions.clear() }
        val started = SystemClock.uptimeMillis()
        app.activity.finishAnalysisCollectionAndUpload()
        app.waitFor("the local end") { status().startsWith("Сеанс завершён локально") }
        // The second try waits 2 s and the third 4 s more.
        assertTrue(SystemClock.uptimeMillis() - started >= 6_000)
        assertEquals("Сеанс завершён локально, подтверждение с сервера не получено (Сеанс не найден).", status())
        app.waitFor("session_end_failed") { logged("session_end_failed") == 1 }
    }

    @Test
    fun safetyNetFinishesTheSessionAfterOneHour() {
        val session = app.startSession()
        // One hour of virtual time with no input ends collection and sends the end with reason
        // user_stopped.
        app.advance(60 * 60 * 1000L)
        assertFalse(app.activity.isCollectingAnalysis)
        app.waitFor("the session end") { synchronized(app.server) { session.endReason } == "user_stopped" }
    }

    @Test
    fun cabinetEndWithoutReportLoadErrorRetryAndDeleteRefusedDuringSession() {
        app.startSession()
        (shadowOf(app.webView()).getJavascriptInterface("NeuroLinkApp") as CabinetBridge).sessionEndedNoReport()
        app.idle()
        assertFalse(app.activity.isCollectingAnalysis)
        assertEquals(AppScreen.CONNECTION, app.activity.currentScreen)
        assertEquals("Сеанс завершён. Отчёт подготовит куратор.", status())

        app.click("Начать сеанс")
        app.waitFor("the cabinet") { app.activity.currentScreen == AppScreen.CABINET }
        val web = app.webView()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A host lookup failure on the cabinet URL moves to the connection screen but keeps
        // collecting. Account deletion is then refused until the session ends.
        shadowOf(web).webViewClient.onReceivedError(web, app.request(app.activity.cabinetUrl), error)
        app.idle()
        assertEquals(AppScreen.CONNECTION, app.activity.currentScreen)
        assertTrue(app.activity.isCollectingAnalysis)
        app.activity.deleteAccount("secret1")
        assertEquals("Сначала завершите сеанс, затем удалите аккаунт", status())
        app.click("Вернуться в кабинет")
        assertEquals(AppScreen.CABINET, app.activity.currentScreen)
    }

    @Test
    fun cabinetExitByBackEndsSessionAndOutsideLinksOpenAsPages() {
        val session = app.startSession()
        val web = app.webView()
        // The cabinet URL with an extra query stays in the WebView, which returns false. A foreign
        // link is taken over, returns true, and opens the WEB_PAGE screen.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, app.request(app.activity.cabinetUrl + "&step=2")))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, app.request("https://video.example/room")))
        app.idle()
        assertEquals(AppScreen.WEB_PAGE, app.activity.currentScreen)
        app.click("Закрыть")
        assertEquals(AppScreen.CABINET, app.activity.currentScreen)

        // Back on the cabinet ends the session with reason user_stopped.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals(AppScreen.CONNECTION, app.activity.currentScreen)
        app.waitFor("the session end") { synchronized(app.server) { session.endReason } == "user_stopped" }
    }

    @Test
    fun mediaIsGrantedOnlyToTheCabinetHostAndOnlyWhatTheUserAllowed() {
        val a = app.launch()
        val host = Uri.parse(BrainLinkApiClient.BASE_URL).host!!
        val both = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        val foreign = PageRequest("video.example", *both)
        // A page from another host is denied.
        a.onCabinetMediaRequest(foreign)
        assertTrue(foreign.denied)

        val request = PageRequest(host, *both)
        a.onCabinetMediaRequest(request)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(a).lastRequestedPermission.requestedPermissions)
        // Only audio is granted before the dialog answers, so the page gets only audio capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        answerPermissionDialog()
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val again = PageRequest(host, *both)
        // With both permissions already held, the request is granted in full with no dialog
        // answered.
        a.onCabinetMediaRequest(again)
        assertEquals(both.toList(), again.granted)
    }

    @Test
    fun bluetoothPermissionResultExplainsOrOpensSettingsOrConnects() {
        app.signIn()
        val a = app.launch()
        shadowOf(a.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val missing = BluetoothPermissionHelper.getMissingPermissions(a)
        app.click("Подключение")
        assertEquals(BluetoothPermissionHelper.buildMissingPermissionsMessage(a, missing), status())
        assertEquals(missing, shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        // While the system would still show a rationale, the answer repeats the explanation and
        // does not open app settings.
        missing.forEach { shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answerPermissionDialog()
        assertEquals(BluetoothPermissionHelper.buildMissingPermissionsMessage(a, missing), status())
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in startedActions())

        // With no rationale after a denial, the app shows a settings message and opens the app
        // details screen.
        missing.forEach { shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        app.click("Подключение")
        answerPermissionDialog()
        assertTrue(status().startsWith("Системе нужны разрешения Bluetooth"))
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in startedActions())

        app.click("Подключение")
        // Once the permissions are granted, the dialog's answer leads straight to a scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*missing.toTypedArray())
        answerPermissionDialog()
        assertTrue(app.linkManager.scanning)
        assertTrue(missing.all { a.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
    }

    @Test
    fun updateLaterWaitsADay() {
        val a = app.launch()
        app.waitFor("the update dialog") { app.hasText("Доступна новая версия") }
        app.click("Позже")
        assertNull(a.updateOffer)
        // 86,000,000 ms is just under 24 hours.
        assertTrue(a.nextUpdateCheckAt >= SystemClock.elapsedRealtime() + 86_000_000L)
        // Resuming within a second of "later" must not show the dialog again.
        app.pauseAndResume()
        app.idle(1_000)
        assertFalse(app.hasText("Доступна новая версия"))
    }
}
