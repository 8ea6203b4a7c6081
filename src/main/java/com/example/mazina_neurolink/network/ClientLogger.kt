/*
 * Collects info, warn and error events into a JSON queue that is saved to SharedPreferences and
 * sent in batches by POST to the log server. init must run first: it loads the install id and any
 * saved queue, and log calls before it are dropped. Each log call appends, trims the queue to its
 * cap, saves it and asks for a delayed flush on the main-looper handler. flush copies up to 100
 * head entries and sends them on a new thread; on success it removes them from the head, and on
 * failure it retries a minute later. The queue is guarded by lock, while flushScheduled is touched
 * only inside main-looper callbacks.
 */
package com.example.mazina_neurolink.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.mazina_neurolink.BuildConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ClientLogger {
    private const val PREFS = "brainlink_client_log"
    private const val KEY_QUEUE = "queue"
    private const val KEY_INSTALL_ID = "install_id"
    private const val MAX_QUEUE = 300
    private const val MAX_BATCH = 100
    private const val FLUSH_DELAY_MS = 4000L
    private const val ERROR_FLUSH_DELAY_MS = 500L
    private const val RETRY_DELAY_MS = 60_000L
    private const val BASE_URL = BuildConfig.LOG_SERVER_URL

    private lateinit var prefs: SharedPreferences
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var queue = JSONArray()
    /**
     * Read and written only inside handler callbacks on the main looper, so it needs no lock.
     */
    private var flushScheduled = false
    /**
     * Volatile because the send thread clears it while the main looper reads it in flush.
     */
    @Volatile private var isSending = false
    /**
     * The providers are called on the send thread for each request, so the current token and email
     * are used each time.
     */
    private var tokenProvider: () -> String = { "" }
    private var emailProvider: () -> String = { "" }
    private var appVersion = ""
    private var installId = ""

    fun init(
        context: Context,
        appVersion: String,
        tokenProvider: () -> String,
        emailProvider: () -> String
    ) {
        val appCtx = context.applicationContext
        prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        this.appVersion = appVersion
        this.tokenProvider = tokenProvider
        this.emailProvider = emailProvider
        // The install id is created once and kept in prefs, so it stays the same across restarts
        // until app data is cleared.
        installId = prefs.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALL_ID, it).apply()
        }
        synchronized(lock) {
            // If the saved queue is not valid JSON, it is replaced with an empty one and those
            // events are lost.
            queue = try {
                JSONArray(prefs.getString(KEY_QUEUE, "[]"))
            } catch (e: Exception) {
                JSONArray()
            }
        }
        // Events saved by an earlier run are sent after the normal delay.
        if (queue.length() > 0) scheduleFlush(FLUSH_DELAY_MS)
    }

    fun info(event: String, message: String, device: String? = null, sessionId: String? = null, details: String? = null) =
        log("info", event, message, device, sessionId, details)

    fun warn(event: String, message: String, device: String? = null, sessionId: String? = null, details: String? = null) =
        log("warn", event, message, device, sessionId, details)

    fun error(event: String, message: String, device: String? = null, sessionId: String? = null, details: String? = null) =
        log("error", event, message, device, sessionId, details)

    private fun log(level: String, event: String, message: String, device: String?, sessionId: String?, details: String?) {
        // Calls made before init are ignored rather than queued.
        if (!::prefs.isInitialized) return
        val item = JSONObject().apply {
            put("time", System.currentTimeMillis())
            put("level", level)
            // Field lengths are capped (event 60, message 2000, details 4000 characters) to keep
            // each entry and batch small.
            put("event", event.take(60))
            put("message", message.take(2000))
            if (!device.isNullOrBlank() && device != "—") put("device", device)
            if (!sessionId.isNullOrBlank()) put("sessionId", sessionId)
            if (!details.isNullOrBlank()) put("details", details.take(4000))
        }
        synchronized(lock) {
            queue.put(item)
            // Example: with 300 queued, adding one gives 301 and the oldest entry at index 0 is
            // dropped.
            while (queue.length() > MAX_QUEUE) queue.remove(0)
            // Saving on every call lets queued events survive the process being killed before a
            // send.
            persistLocked()
        }
        // Errors ask for a 500 ms delay, but if a flush is already waiting, that earlier delay
        // stands.
        scheduleFlush(if (level == "error") ERROR_FLUSH_DELAY_MS else FLUSH_DELAY_MS)
    }

    private fun persistLocked() {
        prefs.edit().putString(KEY_QUEUE, queue.toString()).apply()
    }

    private fun scheduleFlush(delayMs: Long) {
        // Posting first means the flag check runs on the main looper, so log can be called from
        // any thread.
        handler.post {
            if (flushScheduled) return@post
            flushScheduled = true
            handler.postDelayed({
                flushScheduled = false
                flush()
            }, delayMs)
        }
    }

    private fun flush() {
        // Only one send runs at a time; while one is in progress, another attempt is queued after
        // 4 s.
        if (isSending) {
            scheduleFlush(FLUSH_DELAY_MS)
            return
        }
        val batch = JSONArray()
        synchronized(lock) {
            // The batch holds the same JSONObject instances as the queue, which the identity check
            // after sending depends on.
            val count = minOf(queue.length(), MAX_BATCH)
            for (i in 0 until count) batch.put(queue.get(i))
        }
        if (batch.length() == 0) return

        isSending = true
        Thread {
            var success = false
            var connection: HttpURLConnection? = null
            try {
                val payload = JSONObject().apply {
                    put("platform", "android")
                    put("appVersion", appVersion)
                    put("installId", installId)
                    put("email", emailProvider())
                    put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    put("events", batch)
                }
                val url = URL("$BASE_URL/api/v1/client-logs")
                connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // A blank token means the request is sent with no Authorization header.
                    val token = tokenProvider()
                    if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                }
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use {
                    it.write(payload.toString())
                    it.flush()
                }
                val code = connection.responseCode
                // 4xx (кроме 429) не повторяем — пакет снимается с очереди
                success = (code in 200..299) || (code in 400..499 && code != 429)
            } catch (e: Exception) {
                success = false
            } finally {
                connection?.disconnect()
            }
            synchronized(lock) {
                if (success) {
                    // On success, as many entries as were sent are removed from the head.
                    // Those that the cap dropped while the batch was in flight are skipped.
                    repeat(batch.length()) {
                        // Example: batch [a,b,c], but the cap dropped a during the send, so the
                        // head is b; step 0 skips a, and steps 1 and 2 remove b and c.
                        if (queue.opt(0) !== batch.get(it)) return@repeat
                        if (queue.length() > 0) queue.remove(0)
                    }
                    persistLocked()
                }
            }
            // Cleared before rescheduling so the next flush is not sent back by the isSending
            // check.
            isSending = false
            val hasMore = synchronized(lock) { queue.length() > 0 }
            // After a success, remaining entries go out in 500 ms; a flush already waiting keeps
            // its own delay instead.
            if (success && hasMore) scheduleFlush(500L)
            if (!success) scheduleFlush(RETRY_DELAY_MS)
        }.start()
    }
}
