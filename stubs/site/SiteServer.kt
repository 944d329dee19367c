// Stand-in for the game site, which can't be had here: a small working replacement that runs on
// this machine and is reached under the app's own host name (the build maps that name to
// 127.0.0.1 with jdk.net.hosts.file and trusts this server's certificate, see pom.xml).
// index.php makes a session for a VK user, check_auth.php answers from the session that the
// cookie names, register_push_token.php keeps each token for the session's user, and any
// other path is served from the folder that the caller names.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class SiteServer(val filesDir: File, port: Int = 443) : AutoCloseable {

    data class PushToken(val userId: String, val token: String, val provider: String, val deviceId: String)
    data class Request(val method: String, val path: String, val headers: Map<String, String>)

    val sessions = ConcurrentHashMap<String, String>()
    val pushTokens = CopyOnWriteArrayList<PushToken>()
    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    /** Starts a session for [userId], as index.php does for a VK user; returns its PHPSESSID. */
    fun signIn(userId: String): String = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = userId }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += Request(exchange.requestMethod, path, exchange.requestHeaders.mapValues { it.value.joinToString("; ") })
        val user = sessionId(exchange)?.let { sessions[it] }
        when (path) {
            "/index.php" -> {
                val form = form(exchange)
                val vk = form["vk_data"]?.let { runCatching { JSONObject(it) }.getOrNull() }
                val userId = vk?.optString("user_id").orEmpty()
                if (form["vk_auth_action"] == "auth" && vk?.optBoolean("age_verified") == true && userId.isNotEmpty()) {
                    exchange.responseHeaders.add("Set-Cookie", "PHPSESSID=${signIn(userId)}; Path=/; Secure; HttpOnly")
                    json(exchange, JSONObject().put("success", true))
                } else {
                    json(exchange, JSONObject().put("success", false))
                }
            }
            "/check_auth.php" -> json(exchange, JSONObject().put("logged_in", user != null))
            "/register_push_token.php" -> {
                val form = form(exchange)
                val fields = listOf("token", "provider", "device_id").map { form[it].orEmpty() }
                val ok = user != null && fields.all { it.isNotEmpty() }
                if (ok) pushTokens += PushToken(user!!, fields[0], fields[1], fields[2])
                json(exchange, JSONObject().put("success", ok))
            }
            else -> serveFile(exchange, path)
        }
    }

    private fun serveFile(exchange: HttpExchange, path: String) {
        val file = File(filesDir, path.trimStart('/')).canonicalFile
        if (!file.path.startsWith(filesDir.canonicalPath) || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "text/html; charset=utf-8"
        }
        exchange.responseHeaders.add("Content-Type", type)
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sessionId(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter("=")

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun json(exchange: HttpExchange, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** The key store that the build makes with keytool (see pom.xml). */
        private fun sslContext(): SSLContext {
            val password = System.getProperty("site.keystore.password", "").toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("site.keystore")).use { load(it, password) }
            }
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        }
    }
}
