package com.example.mazina_neurolink

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.view.WindowManager
import com.boby.bluetoothconnect.bean.Gravity
import com.boby.bluetoothconnect.classic.bean.BlueConnectDevice
import com.example.mazina_neurolink.data.model.AppScreen
import com.example.mazina_neurolink.network.AuthSessionStore
import com.example.mazina_neurolink.network.BrainLinkApiClient
import com.example.mazina_neurolink.network.ClientLogger
import com.example.mazina_neurolink.ui.screens.CabinetBridge
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** One test per job of the app, each through the app's own code as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * This is a var because outdatedWebViewOffersPlayStoreOrSaysItCannotThenContinues replaces the
     * driver with one that uses another manifest.
     */
    private var app = AppDriver()
    /**
     * The getter builds a new store on every access, reading the same preferences file the app
     * writes, so each read shows the app's latest saved state.
     */
    private val store get() = AuthSessionStore(RuntimeEnvironment.getApplication())

    @After fun stopServer() = app.stop()

    @Test
    fun startOpensWelcomeInLandscapeAndLogsAppStart() {
        val activity = app.launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // The flag is a bit in a mask, so it is tested with a bitwise and, not with equality.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(app.hasText("Добро пожаловать"))
        // The log events are posted from a worker thread, so they are awaited here and not
        // asserted right after launch.
        app.waitFor("app_start and webview_version") { app.server.loggedEvents().containsAll(listOf("app_start", "webview_version")) }
        // Read while holding the server's lock, as these tests do for every read of the server's
        // collections.
        val event = synchronized(app.server) { app.server.clientLogs.first { it.getString("event") == "app_start" } }
        assertTrue(event.getString("details").startsWith("Bluetooth: "))
    }

    @Test
    fun savedLoginSurvivesRestartAndOpensConnectionScreen() {
        // signIn runs before launch, so the saved token is already in place when MainActivity
        // starts.
        app.signIn()
        val activity = app.launch()
        assertEquals(AppScreen.CONNECTION, activity.currentScreen)
        assertTrue(app.hasText("Сессия восстановлена"))
        assertTrue(activity.isLoggedIn)
    }

    @Test
    fun registerCreatesAccountLogsInAndOpensConnectionScreen() {
        app.launch()
        app.click("Регистрация")
        app.click("Политика конфиденциальности")
        assertEquals("${BrainLinkApiClient.BASE_URL}/privacy", shadowOf(app.webView()).lastLoadedUrl)
        app.click("Закрыть")
        app.type("Имя", "Анна")
        app.type("Телефон", "+79990000000")
        app.type("E-mail", "anna@example.com")
        app.type("Пароль", "secret1")
        app.type("Повторите пароль", "secret1")
        // tick clicks the first checkbox on screen, which on this form is the consent box.
        app.tick()
        app.click("Зарегистрироваться")
        app.waitFor("the connection screen") { app.activity.currentScreen == AppScreen.CONNECTION }
        assertEquals("Регистрация успешна", app.activity.statusText)
        assertEquals("Анна", app.activity.userName)
        assertEquals("anna@example.com", store.email)
        assertEquals("secret1", app.server.accounts.getValue("anna@example.com").password)
    }

    @Test
    fun loginSavesSessionAndOpensConnectionScreen() {
        app.signIn()
        // The account stays on the server, but the saved login is removed, so the app starts
        // signed out.
        store.clear()
        app.launch()
        app.click("Вход")
        app.type("E-mail", "anna@example.com")
        app.type("Пароль", "secret1")
        app.click("Войти")
        app.waitFor("the connection screen") { app.activity.currentScreen == AppScreen.CONNECTION }
        assertEquals("Вход выполнен", app.activity.statusText)
        assertTrue(store.isLoggedIn)
    }

    @Test
    fun resetPasswordWithTestModeCodeReturnsToLoginWithEmail() {
        app.signIn()
        store.clear()
        app.launch()
        app.click("Вход")
        app.click("Забыли пароль?")
        app.type("E-mail", "anna@example.com")
        app.click("Получить код")
        app.waitFor("the code") { app.activity.statusText.contains("тест-режим") }
        // The code is the first run of six digits in the status text that the app shows after the
        // request in test mode.
        val code = Regex("\\d{6}").find(app.activity.statusText)!!.value
        app.type("Код из письма", code)
        app.type("Новый пароль", "newpass1")
        app.type("Повторите пароль", "newpass1")
        app.click("Сменить пароль")
        app.waitFor("the login screen") { app.activity.currentScreen == AppScreen.LOGIN }
        assertEquals("anna@example.com", app.activity.loginEmail)
        assertEquals("newpass1", app.server.accounts.getValue("anna@example.com").password)
    }

    @Test
    fun personalCabinetOpensInAppWithTokenAndBrainlinkLinkReturns() {
        app.signIn()
        app.launch()
        app.click("Личный кабинет")
        assertEquals(AppScreen.WEB_PAGE, app.activity.currentScreen)
        val web = app.webView()
        assertEquals(BrainLinkApiClient.myCabinetUrl(store.accessToken), shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, app.request("brainlink://close")))
        app.idle()
        assertEquals(AppScreen.CONNECTION, app.activity.currentScreen)
    }

    @Test
    fun connectScansThenChecksDeviceOnServer() {
        app.signIn()
        app.launch()
        app.connectHeadset()
        assertTrue(app.activity.isConnected)
        assertFalse(app.activity.isScanning)
        // The stand-in refuses every activation: the device stays unauthorized.
        assertFalse(app.activity.isDeviceAuthorized)
        assertEquals("Обруч не активирован. Обратитесь в поддержку.", app.activity.connectionMessage)
    }

    @Test
    fun liveReadingsUpdateScreenAndLowBatteryIsLoggedOnce() {
        app.signIn()
        app.launch()
        app.connectHeadset()
        val data = app.linkManager.eegPowerDataListener
        // The same reading with 10% battery is sent twice so that the check below shows
        // battery_low is logged once and not once per reading.
        data.onBrainWavedata("A", app.wave(att = 55, med = 40, signal = 20, battery = 10))
        data.onBrainWavedata("A", app.wave(att = 55, med = 40, signal = 20, battery = 10))
        data.onGravity("A", Gravity().apply { X = 1; Y = 2; Z = 3 })
        data.onRR("A", arrayListOf(800, 810), 0)
        repeat(64) { data.onRawData("A", 321) }
        app.idle()
        assertTrue(app.hasText("Внимание: 55   Медитация: 40"))
        assertTrue(app.hasText("Сигнал: Хороший (20)"))
        assertTrue(app.hasText("Заряд: 10%   Пульс: 72"))
        assertTrue(app.hasText("Raw: 321   Гравитация: 1 / 2 / 3"))
        assertTrue(app.hasText("RR: [800, 810]"))
        // This first waits for the event to arrive at all, and only then counts how many times it
        // was logged.
        app.waitFor("battery_low") { "battery_low" in app.server.loggedEvents() }
        assertEquals(1, app.server.loggedEvents().count { it == "battery_low" })
    }

    @Test
    fun analysisSessionStartsOnServerOpensCabinetAndUploadsChunks() {
        val session = app.startSession()
        assertEquals(BrainLinkApiClient.cabinetUrl(session.id, store.accessToken), shadowOf(app.webView()).lastLoadedUrl)
        app.linkManager.eegPowerDataListener.onBrainWavedata("A", app.wave(att = 60))
        // Moves the main looper forward 2 s, so that work the app schedules within that time runs
        // before the wait for a chunk.
        app.idle(2_000)
        app.waitFor("a chunk") { synchronized(app.server) { session.chunks.isNotEmpty() } }
        val chunk = synchronized(app.server) { session.chunks.first() }
        // There is a single reading with attention 60, so the chunk's average must be 60, with
        // exactly one sample.
        assertEquals(60, chunk.getJSONObject("summary").getInt("attentionAvg"))
        assertEquals(1, chunk.getJSONArray("samples").length())
    }

    @Test
    fun cabinetTasksCompletedStopsCollectionOpensReportAndEndsSession() {
        val session = app.startSession()
        (shadowOf(app.webView()).getJavascriptInterface("NeuroLinkApp") as CabinetBridge).tasksCompleted()
        // tasksCompleted is called directly on the object registered as NeuroLinkApp, as the
        // page's script would call it. The idle call lets the app's reaction run.
        app.idle()
        assertFalse(app.activity.isCollectingAnalysis)
        assertEquals(AppScreen.WEB_PAGE, app.activity.currentScreen)
        assertEquals(BrainLinkApiClient.reportPdfUrl(session.id, store.accessToken), shadowOf(app.webView()).lastLoadedUrl)
        app.waitFor("the session end") { synchronized(app.server) { session.endReason } == "open_report_fallback" }
    }

    @Test
    fun finishEarlyFromConnectionScreenUploadsAndEndsSession() {
        val session = app.startSession()
        app.linkManager.eegPowerDataListener.onBrainWavedata("A", app.wave())
        // Switches to the native connection screen, since that screen has the "Завершить досрочно"
        // button.
        app.activity.fallbackToNativeConnectionScreen("Кабинет не загрузился")
        app.idle()
        app.click("Завершить досрочно")
        app.waitFor("the confirmation") { app.activity.statusText == "Сеанс завершён, данные отправлены." }
        assertEquals("user_stopped", synchronized(app.server) { session.endReason })
        // The one reading sent before finishing gives exactly one chunk.
        assertEquals(1, synchronized(app.server) { session.chunks.size })
    }

    @Test
    fun connectionLostDuringSessionFinalizesItAsDisconnected() {
        val session = app.startSession()
        // Loses the connection while collection is running, as the headset library would report
        // it.
        app.linkManager.onConnectListener.onConnectionLost(BlueConnectDevice("AA:BB:CC:DD:EE:FF"))
        app.idle()
        assertFalse(app.activity.isCollectingAnalysis)
        assertEquals("Сбор прерван: соединение потеряно", app.activity.statusText)
        app.waitFor("the session end") { synchronized(app.server) { session.endReason } == "disconnected" }
    }

    @Test
    fun deleteAccountRefusesWrongPasswordThenDeletesAndLogsOut() {
        app.signIn()
        app.launch()
        app.click("Удалить аккаунт")
        // A wrong password comes first, so the refusal path runs before the real deletion; the
        // dialog is then opened again.
        app.type("Пароль", "wrong-one")
        app.click("Удалить навсегда")
        app.waitFor("the refusal") { app.activity.statusText == "Неверный пароль — аккаунт не удалён" }
        app.click("Удалить аккаунт")
        app.type("Пароль", "secret1")
        app.click("Удалить навсегда")
        app.waitFor("the welcome screen") { app.activity.currentScreen == AppScreen.WELCOME }
        assertEquals("Аккаунт и все данные удалены", ShadowToast.getTextOfLatestToast())
        assertTrue(app.server.accounts.isEmpty())
        assertFalse(store.isLoggedIn)
    }

    @Test
    fun headerMenuShowsAboutAndLogsOut() {
        app.signIn()
        app.launch()
        app.click("Меню")
        app.click("О приложении")
        // The about text must contain the version name from BuildConfig.
        assertTrue(app.hasText("NeuroLink ${BuildConfig.VERSION_NAME}"))
        app.click("Закрыть")
        app.click("Меню")
        app.click("Выйти")
        assertEquals(AppScreen.WELCOME, app.activity.currentScreen)
        assertFalse(app.activity.isLoggedIn)
        assertFalse(store.isLoggedIn)
    }

    @Test
    fun updateIsOfferedDownloadedCheckedAndHandedToInstaller() {
        app.launch()
        app.waitFor("the update dialog") { app.hasText("Доступна новая версия") }
        assertTrue(app.hasText("Вышла версия 1.1.0. Рекомендуем обновиться."))
        app.click("Обновить")
        // updateOffer becomes null once the app has handed the file on, so the started intent can
        // be read after this.
        app.waitFor("the installer") { app.activity.updateOffer == null }
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is passed to the installer through a content URI with this authority, not as a
        // file path.
        assertEquals("com.example.mazina_neurolink.updates", intent.data!!.authority)
    }

    @Test
    fun outdatedWebViewOffersPlayStoreOrSaysItCannotThenContinues() {
        // With this manifest, which gives versionCode 1, the driver's default manifest and its
        // 1.1.0 offer are not used, leaving the WebView dialog as the only one on screen.
        val noUpdate = File.createTempFile("manifest", ".json").apply { writeText("""{"versionCode": 1, "apkUrl": "/api/v1/app/android/app.apk"}""") }
        // The driver made by the field initializer is stopped before a new one is built, since
        // both would use port 8089.
        app.stop()
        app = AppDriver(noUpdate)
        // This must come after the new AppDriver is built, because its init sets version 120.0,
        // which would overwrite the old 80.0 engine set here.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "80.0" })
        app.launch()
        assertTrue(app.hasText("Нужно обновить компонент для показа страниц"))
        app.click("Обновить")
        assertEquals("market://details?id=com.google.android.webview", shadowOf(app.activity).nextStartedActivity.dataString)
        // From here on, Robolectric fails to start any intent that no activity resolves, so the
        // second press finds no store and the app shows its "устарело" message instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        app.click("Обновить")
        assertTrue(app.hasText("К сожалению, устройство устарело"))
        app.click("Продолжить в приложении")
        assertFalse(app.hasText("устарело"))
        // The dialog that was dismissed must not come back when the activity resumes.
        app.pauseAndResume()
        assertFalse(app.hasText("Нужно обновить компонент"))
    }

    @Test
    fun clientLogEventsReachLogServerInBatches() {
        app.launch()
        // 150 events are queued at once, more than one flush sends, so they reach the server in
        // several batches.
        repeat(150) { ClientLogger.info("tap_$it", "Событие $it") }
        app.waitFor("all events") { app.server.loggedEvents().count { it.startsWith("tap_") } == 150 }
        // Order is checked as well as count: the batches must arrive in the order the events were
        // logged.
        assertEquals((0 until 150).map { "tap_$it" }, app.server.loggedEvents().filter { it.startsWith("tap_") })
    }
}
