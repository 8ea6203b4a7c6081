// Stand-in for the app's server and the log server (neither can be had here): a small JVM HTTP
// server on 127.0.0.1 that does their work for real, in memory. Accounts with passwords and
// tokens, reset codes (answered as the test-mode code), account deletion, analysis sessions with
// their summary chunks, client-log batches, the update manifest and its APK. The device check is
// an activation (licence) check: this stand-in always refuses it, and canUseFullReport is always
// false (unpaid).
package com.example.mazina_neurolink.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppServerStub(
    port: Int,
    private val manifestFile: File = File("stubs/server/update-manifest.json"),
    private val apkFile: File = File("target/android/update.apk"),
) {
    class Account(val id: String, var name: String, val phone: String, val email: String, var password: String)
    class Session(val id: String, val email: String, val deviceName: String) {
        val chunks = mutableListOf<JSONObject>()
        var endReason: String? = null
    }

    val accounts = mutableMapOf<String, Account>()
    private var lastAccountId = 0
    val sessions = mutableMapOf<String, Session>()
    val clientLogs = mutableListOf<JSONObject>()
    private val tokens = mutableMapOf<String, String>()
    private val resetCodes = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:$port"

    private class Reply(val code: Int, val body: JSONObject) : Exception()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): AppServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** The events of every client-log batch received, oldest first. */
    fun loggedEvents(): List<String> = synchronized(this) { clientLogs.map { it.getString("event") } }

    private fun handle(exchange: HttpExchange) {
        var code = 200
        var body: ByteArray
        var type = "application/json; charset=UTF-8"
        try {
            val path = exchange.requestURI.path
            if (path == "/api/v1/app/android/app.apk") {
                body = apkFile.readBytes()
                type = "application/vnd.android.package-archive"
            } else {
                val request = exchange.requestBody.bufferedReader().use { it.readText() }
                val json = if (request.isBlank()) JSONObject() else JSONObject(request)
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                body = synchronized(this) { route(exchange.requestMethod, path, json, token) }.toString().toByteArray()
            }
        } catch (reply: Reply) {
            code = reply.code
            body = reply.body.toString().toByteArray()
        } catch (e: Exception) {
            code = 400
            body = JSONObject().put("message", "Неверный запрос: ${e.message}").toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun fail(code: Int, message: String): Nothing = throw Reply(code, JSONObject().put("message", message))

    private fun accountOf(token: String?): Account =
        tokens[token]?.let { accounts[it] } ?: fail(401, "Требуется вход")

    private fun checkPassword(login: String, password: String): Account {
        val account = accounts[login.trim().lowercase()]
        if (account == null || account.password != password) fail(401, "Неверная почта или пароль")
        return account
    }

    private fun route(method: String, path: String, json: JSONObject, token: String?): JSONObject {
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/api/v1/app/android/latest" -> {
                val manifest = JSONObject(manifestFile.readText())
                manifest.put("apkUrl", baseUrl + manifest.getString("apkUrl"))
            }
            method != "POST" -> fail(404, "Не найдено")
            path == "/api/v1/auth/register" -> {
                val email = json.getString("email").trim().lowercase()
                if (accounts.containsKey(email)) fail(409, "Пользователь с такой почтой уже зарегистрирован")
                if (json.getString("password") != json.getString("passwordConfirm")) fail(400, "Пароли не совпадают")
                if (!json.optBoolean("consentPersonalData")) fail(400, "Нужно согласие на обработку персональных данных")
                val account = Account((++lastAccountId).toString(), json.getString("name"), json.getString("phone"), email, json.getString("password"))
                accounts[email] = account
                JSONObject().put("userId", account.id)
            }
            path == "/api/v1/auth/login" -> {
                val account = checkPassword(json.getString("login"), json.getString("password"))
                val newToken = UUID.randomUUID().toString()
                tokens[newToken] = account.email
                JSONObject().put("accessToken", newToken).put("userId", account.id)
                    .put("email", account.email).put("name", account.name)
            }
            path == "/api/v1/auth/password-reset/request" -> {
                val email = json.getString("email").trim().lowercase()
                if (!accounts.containsKey(email)) fail(404, "Пользователь не найден")
                val code = (100000..999999).random().toString()
                resetCodes[email] = code
                JSONObject().put("devCode", code)
            }
            path == "/api/v1/auth/password-reset/confirm" -> {
                val email = json.getString("email").trim().lowercase()
                if (resetCodes[email] != json.getString("code")) fail(400, "Неверный код")
                if (json.getString("newPassword") != json.getString("newPasswordConfirm")) fail(400, "Пароли не совпадают")
                accounts.getValue(email).password = json.getString("newPassword")
                resetCodes.remove(email)
                JSONObject()
            }
            path == "/api/v1/auth/delete-account" -> {
                val account = checkPassword(json.getString("email"), json.getString("password"))
                accounts.remove(account.email)
                tokens.values.removeAll { it == account.email }
                sessions.values.removeAll { it.email == account.email }
                JSONObject()
            }
            path == "/api/v1/devices/activate" -> {
                accountOf(token)
                JSONObject().put("authorized", false).put("canUseFullReport", false)
                    .put("message", "Обруч не активирован. Обратитесь в поддержку.")
            }
            path == "/api/v1/sessions" -> {
                val account = accountOf(token)
                val session = Session(UUID.randomUUID().toString(), account.email, json.getString("deviceName"))
                sessions[session.id] = session
                JSONObject().put("sessionId", session.id)
            }
            parts.size == 5 && parts[2] == "sessions" -> {
                val account = accountOf(token)
                val session = sessions[parts[3]]?.takeIf { it.email == account.email } ?: fail(404, "Сеанс не найден")
                when (parts[4]) {
                    "chunks" -> {
                        if (session.endReason != null) fail(409, "Сеанс уже завершён")
                        session.chunks += json
                        JSONObject().put("received", json.getJSONArray("samples").length())
                    }
                    "end" -> {
                        session.endReason = session.endReason ?: json.getString("reason")
                        JSONObject().put("chunks", session.chunks.size)
                    }
                    else -> fail(404, "Не найдено")
                }
            }
            path == "/api/v1/client-logs" -> {
                val events: JSONArray = json.getJSONArray("events")
                for (i in 0 until events.length()) clientLogs += events.getJSONObject(i)
                JSONObject().put("accepted", events.length())
            }
            else -> fail(404, "Не найдено")
        }
    }
}
