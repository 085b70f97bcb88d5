/*
 * Host stand-in (not the app's code): HTTP PATCH for java.net.HttpURLConnection on the JVM.
 * Android's HttpURLConnection accepts PATCH; the JDK's refuses it ("Invalid HTTP method"). install()
 * sets a URLStreamHandlerFactory whose http:// connections carry any method, sent through the JDK's
 * java.net.http.HttpClient. The tests and the start install it; https:// keeps the JDK's handler.
 */
package stubs.host

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

object HttpPatchSupport {
    private const val INSTALLED_PROPERTY = "stubs.host.httpPatchInstalled"

    /** Installs the factory once per JVM (Robolectric loads this class again in each sandbox). */
    @Synchronized
    fun install() {
        if (System.getProperty(INSTALLED_PROPERTY) != null) return
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") PatchCapableHandler() else null }
        System.setProperty(INSTALLED_PROPERTY, "true")
    }
}

private class PatchCapableHandler : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection = HttpClientUrlConnection(url)
}

/** An HttpURLConnection that buffers the request body and sends the request on connect(). */
private class HttpClientUrlConnection(url: URL) : HttpURLConnection(url) {
    private val headers = linkedMapOf<String, String>()
    private var requestBody: ByteArrayOutputStream? = null
    private var response: HttpResponse<InputStream>? = null

    override fun setRequestMethod(method: String) {
        if (method == "PATCH") this.method = method else super.setRequestMethod(method)
    }

    override fun setRequestProperty(key: String, value: String?) {
        super.setRequestProperty(key, value)
        if (value == null) headers.remove(key) else headers[key] = value
    }

    override fun getOutputStream(): OutputStream {
        check(response == null) { "Request already sent" }
        doOutput = true
        return requestBody ?: ByteArrayOutputStream().also { requestBody = it }
    }

    override fun connect() {
        if (response != null) return
        val client = clients.getOrPut(connectTimeout to instanceFollowRedirects) {
            HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(if (instanceFollowRedirects) HttpClient.Redirect.NORMAL else HttpClient.Redirect.NEVER)
                .apply { if (connectTimeout > 0) connectTimeout(Duration.ofMillis(connectTimeout.toLong())) }
                .build()
        }
        val body = requestBody?.toByteArray()
        val request = HttpRequest.newBuilder(url.toURI())
            .method(
                method,
                if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body),
            )
            .apply {
                if (readTimeout > 0) timeout(Duration.ofMillis(readTimeout.toLong()))
                headers.forEach { (name, value) -> if (name.lowercase() !in RESTRICTED) header(name, value) }
            }
            .build()
        response = try {
            client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException(error)
        }
        connected = true
    }

    private fun sent(): HttpResponse<InputStream> {
        connect()
        return response!!
    }

    override fun getResponseCode(): Int = sent().statusCode()

    override fun getInputStream(): InputStream {
        val sent = sent()
        if (sent.statusCode() >= 400) throw IOException("Server returned HTTP response code: ${sent.statusCode()} for URL: $url")
        return sent.body()
    }

    override fun getErrorStream(): InputStream? = response?.takeIf { it.statusCode() >= 400 }?.body()

    override fun getHeaderField(name: String?): String? =
        name?.let { sent().headers().firstValue(it).orElse(null) }

    override fun getHeaderFields(): Map<String, List<String>> = sent().headers().map()

    override fun disconnect() {
        response?.body()?.close()
    }

    override fun usingProxy(): Boolean = false

    private companion object {
        /** One client per timeout and redirect setting, so calls share connections and threads. */
        val clients = ConcurrentHashMap<Pair<Int, Boolean>, HttpClient>()
        val RESTRICTED = setOf("connection", "content-length", "expect", "host", "upgrade")
    }
}
