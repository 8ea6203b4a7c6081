/*
 * Turns each server call into a JSON body and hands it to post, which does all of the HTTP work;
 * the URL functions only format page addresses from BASE_URL and send nothing. A session runs in
 * order: startSession returns a sessionId, and that id then forms the path of every
 * sendBrainSummary call and of the final endSession call. Results come only through the onSuccess
 * and onError lambdas, never as return values. A caller that updates views from them has to move
 * to the main thread itself.
 */
package com.example.mazina_neurolink.network

import com.example.mazina_neurolink.BuildConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент API сервера приложения: проверка обруча, сеансы, сводки и адреса страниц сайта.
 * Every request runs on its own worker thread, and the callbacks run on that thread too.
 */
object BrainLinkApiClient {
    /**
     * Read once, when the object is first used. Every path below starts with a slash, so a value
     * that ends in a slash would give every URL a double slash.
     */
    val BASE_URL: String = BuildConfig.DEFAULT_CABINET_URL

    /**
     * One reading, written into a chunk's samples array under keys that match its property names.
     */
    data class BrainSamplePoint(
        val recordedAt: String,
        val attention: Int,
        val meditation: Int,
        val delta: Int,
        val theta: Int,
        val lowAlpha: Int,
        val highAlpha: Int,
        val lowBeta: Int,
        val highBeta: Int,
        val lowGamma: Int,
        val middleGamma: Int,
        val signalLevel: Int,
    )

    /**
     * Sent as a chunk's summary object under keys that match its property names; hrvValues becomes
     * a JSON array, and every other field becomes a number or a string.
     */
    data class BrainSummary(
        val attentionAvg: Int,
        val relaxationAvg: Int,
        val signal: Int,
        val deltaAvg: Double,
        val thetaAvg: Double,
        val lowAlphaAvg: Double,
        val highAlphaAvg: Double,
        val lowBetaAvg: Double,
        val highBetaAvg: Double,
        val lowGammaAvg: Double,
        val middleGammaAvg: Double,
        val batteryAvg: Int,
        val heartRateAvg: Int,
        val temperatureAvg: Double,
        val apAvg: Int,
        val grindAvg: Int,
        val hardwareVersion: String,
        val rawValue: Int,
        val gravityX: Double,
        val gravityY: Double,
        val gravityZ: Double,
        val rrIntervalAvg: Double,
        val hrvValues: List<Int>,
    )

    data class SessionStartResult(val sessionId: String)

    /**
     * Filled with optional lookups, so a field the server leaves out reads as false or as an empty
     * message.
     */
    data class DeviceCheckResult(val authorized: Boolean, val canUseFullReport: Boolean, val message: String)

    fun startSession(
        accessToken: String,
        macAddress: String,
        deviceName: String,
        appVersion: String,
        onSuccess: (SessionStartResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val body = JSONObject()
            .put("macAddress", macAddress)
            .put("deviceName", deviceName)
            .put("appVersion", appVersion)
        // A 2xx answer must contain sessionId, because getString throws when it is absent. post
        // calls onSuccess after its try block has ended, so that exception is not turned into
        // onError.
        post("/api/v1/sessions", accessToken, body, { onSuccess(SessionStartResult(it.getString("sessionId"))) }, onError)
    }

    fun activateOrCheckDevice(
        accessToken: String,
        macAddress: String,
        deviceName: String,
        onSuccess: (DeviceCheckResult) -> Unit,
        onError: (String) -> Unit,
    ) {
        val body = JSONObject().put("macAddress", macAddress).put("deviceName", deviceName)
        // An answer with none of these keys does not fail. It reads as not authorized with an
        // empty message, and the same happens with a blank body, which post turns into {}.
        post("/api/v1/devices/activate", accessToken, body, {
            onSuccess(
                DeviceCheckResult(
                    authorized = it.optBoolean("authorized", false),
                    canUseFullReport = it.optBoolean("canUseFullReport", false),
                    message = it.optString("message"),
                ),
            )
        }, onError)
    }

    fun sendBrainSummary(
        token: String,
        userId: String,
        deviceName: String,
        deviceMac: String,
        sessionId: String,
        summary: BrainSummary,
        appVersion: String,
        samples: List<BrainSamplePoint>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val points = JSONArray()
        // With no samples, the chunk still goes out, carrying an empty samples array.
        samples.forEach { s ->
            points.put(
                JSONObject()
                    .put("recordedAt", s.recordedAt)
                    .put("attention", s.attention)
                    .put("meditation", s.meditation)
                    .put("delta", s.delta)
                    .put("theta", s.theta)
                    .put("lowAlpha", s.lowAlpha)
                    .put("highAlpha", s.highAlpha)
                    .put("lowBeta", s.lowBeta)
                    .put("highBeta", s.highBeta)
                    .put("lowGamma", s.lowGamma)
                    .put("middleGamma", s.middleGamma)
                    .put("signalLevel", s.signalLevel),
            )
        }
        val summaryJson = JSONObject()
            .put("attentionAvg", summary.attentionAvg)
            .put("relaxationAvg", summary.relaxationAvg)
            .put("signal", summary.signal)
            .put("deltaAvg", summary.deltaAvg)
            .put("thetaAvg", summary.thetaAvg)
            .put("lowAlphaAvg", summary.lowAlphaAvg)
            .put("highAlphaAvg", summary.highAlphaAvg)
            .put("lowBetaAvg", summary.lowBetaAvg)
            .put("highBetaAvg", summary.highBetaAvg)
            .put("lowGammaAvg", summary.lowGammaAvg)
            .put("middleGammaAvg", summary.middleGammaAvg)
            .put("batteryAvg", summary.batteryAvg)
            .put("heartRateAvg", summary.heartRateAvg)
            .put("temperatureAvg", summary.temperatureAvg)
            .put("apAvg", summary.apAvg)
            .put("grindAvg", summary.grindAvg)
            .put("hardwareVersion", summary.hardwareVersion)
            .put("rawValue", summary.rawValue)
            .put("gravityX", summary.gravityX)
            .put("gravityY", summary.gravityY)
            .put("gravityZ", summary.gravityZ)
            .put("rrIntervalAvg", summary.rrIntervalAvg)
            .put("hrvValues", JSONArray(summary.hrvValues))
        val body = JSONObject()
            .put("userId", userId)
            .put("deviceName", deviceName)
            .put("deviceMac", deviceMac)
            .put("appVersion", appVersion)
            .put("summary", summaryJson)
            .put("samples", points)
        // encode escapes characters such as "/" in sessionId (URLEncoder turns it into %2F), so an
        // id cannot add path segments.
        post("/api/v1/sessions/${encode(sessionId)}/chunks", token, body, { onSuccess() }, onError)
    }

    fun endSession(
        token: String,
        sessionId: String,
        reason: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // The end reason goes into the body exactly as the caller passes it.
        post("/api/v1/sessions/${encode(sessionId)}/end", token, JSONObject().put("reason", reason), { onSuccess() }, onError)
    }

    /**
     * post sends the token in an Authorization header, but these page URLs carry it in the query
     * string instead. It is encoded, so characters such as "&" or "+" in it survive.
     */
    fun cabinetUrl(sessionId: String, token: String): String =
        "$BASE_URL/cabinet/session/${encode(sessionId)}?token=${encode(token)}"

    fun reportPdfUrl(sessionId: String, token: String): String =
        "$BASE_URL/cabinet/report/${encode(sessionId)}.pdf?token=${encode(token)}"

    fun myCabinetUrl(token: String): String = "$BASE_URL/cabinet?token=${encode(token)}"

    fun privacyPolicyUrl(): String = "$BASE_URL/privacy"

    fun androidLatestUrl(): String = "$BASE_URL/api/v1/app/android/latest"

    /**
     * This is form encoding: a space becomes "+" and not "%20", while letters, digits and ". - *
     * _" stay unchanged.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * POSTs [body] as JSON to [path] under BASE_URL on a worker thread. A 2xx answer goes to
     * onSuccess as JSON; any other answer goes to onError as the server's message, or as a plain
     * text when it gives none.
     */
    internal fun post(
        path: String,
        token: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Every call starts a new thread, with no pool and no limit, and post returns before the
        // request is sent.
        Thread {
            // Declared outside the try so that finally can disconnect even when the failure comes
            // after the connection was opened.
            var connection: HttpURLConnection? = null
            val result: Result<JSONObject> = try {
                connection = (URL("$BASE_URL$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Both values are milliseconds: 15 s to connect and 20 s for each read. When
                    // either expires, an exception is thrown and it ends up as "Нет связи с
                    // сервером".
                    connectTimeout = 15_000
                    readTimeout = 20_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // The account calls pass "", so their requests carry no Authorization header
                    // at all.
                    if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                }
                // use closes the writer and the output stream, so the whole body has been sent
                // before responseCode waits for the answer.
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use {
                    it.write(body.toString())
                }
                val code = connection.responseCode
                // HttpURLConnection throws from inputStream on a 4xx or 5xx answer, so those are
                // read from errorStream. errorStream can be null when there is no body, which the
                // safe calls on the next line cover.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A blank or non-JSON body becomes an empty object. For example, a 200 answer with
                // plain text still succeeds, with {} passed on.
                val json = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
                if (code in 200..299) {
                    Result.success(json)
                } else {
                    // For example, a 401 answer with {"message":"Неверная почта или пароль"}
                    // passes that text on, while a 502 answer with an HTML page gives "Сервер
                    // ответил 502".
                    Result.failure(Exception(json.optString("message").ifBlank { "Сервер ответил $code" }))
                }
            } catch (e: Exception) {
                // Every exception in the block ends up as this same text, whatever its cause: a
                // bad URL, a refused connection, a timeout or a read error. The original exception
                // is not passed on.
                Result.failure(Exception("Нет связи с сервером"))
            } finally {
                // Runs on success and on failure alike, and before either callback is called.
                connection?.disconnect()
            }
            // This line is outside the try, so the connection is already closed and exceptions
            // thrown by the callbacks are not caught here. A failure without a message reaches
            // onError as "".
            result.fold(onSuccess, { onError(it.message.orEmpty()) })
        }.start()
    }
}
