package com.renvaria.personalcloud.net

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal NAS API client over HttpURLConnection (no third-party HTTP deps).
 * All methods are blocking and must be called off the main thread.
 */
class NasApi(baseUrl: String, var token: String = "", private val insecureTls: Boolean = false) {

    val base: String = baseUrl.trim().trimEnd('/')

    /** POST /api/auth/login. Returns (token, user). Throws ApiException on failure. */
    fun login(username: String, password: String): Pair<String, NasUser> {
        val body = JSONObject().put("username", username).put("password", password).toString()
        val conn = open("/api/auth/login", "POST")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
        val json = JSONObject(text)
        val userJson = json.optJSONObject("user")
        val tok = json.getString("token")
        val user = NasUser(
            username = userJson?.optString("username").orEmpty().ifBlank { username },
            role = userJson?.optString("role").orEmpty().ifBlank { "user" },
        )
        return tok to user
    }

    /** GET /api/fs/nodes. */
    fun nodes(): List<NasNode> {
        val conn = open("/api/fs/nodes", "GET")
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code == 401) throw AuthException("")
        if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
        val arr = JSONArray(text)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            NasNode(
                id = o.optString("node_id"),
                status = o.optString("status"),
                provisioned = o.optBoolean("provisioned", false),
                reachable = o.optBoolean("reachable", true),
            )
        }
    }

    /** GET /api/fs/lan-auth?node=. 401 -> AuthException; anything else -> LanAuth(false). */
    fun lanAuth(node: String): LanAuth {
        val conn = open("/api/fs/lan-auth?node=" + enc(node), "GET")
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code == 401) throw AuthException("")
        if (code !in 200..299) return LanAuth(false, "", emptyList())
        val o = JSONObject(text)
        if (!o.optBoolean("available", false)) return LanAuth(false, "", emptyList())
        val arr = o.optJSONArray("bases") ?: JSONArray()
        val bases = (0 until arr.length()).map { arr.getString(it) }
        return LanAuth(true, o.optString("token", ""), bases)
    }

    /** GET {base}/health, connect timeout 1500ms. True only on HTTP 2xx. */
    fun lanPing(base: String): Boolean {
        return try {
            val conn = java.net.URL(base + "/health").openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 1500
            conn.readTimeout = 1500
            conn.requestMethod = "GET"
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) {
            false
        }
    }

    /** Splits `rel`, drops empty segments, URL-encodes each one and joins them with '/'. */
    private fun encodePath(rel: String): String =
        rel.split('/').filter { it.isNotEmpty() }.joinToString("/") { enc(it) }

    /**
     * LAN upload: streams [input] as a raw octet stream to {base}/api/resources/{path}?override=true,
     * authenticated with the LAN token in X-Auth. Throws AuthException on 401; otherwise true on 2xx.
     */
    fun uploadLan(base: String, lanToken: String, path: String, input: java.io.InputStream, @Suppress("UNUSED_PARAMETER") size: Long): Boolean {
        val u = base + "/api/resources/" + encodePath(path) + "?override=true"
        // Best-effort DNS warm-up; a failure here is ignored.
        runCatching { ensureResolvable(java.net.URL(u).host) }
        val conn = (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 300_000
            setRequestProperty("X-Auth", lanToken)
            setRequestProperty("Content-Type", "application/octet-stream")
            doOutput = true
            setChunkedStreamingMode(65536)
        }
        try {
            conn.outputStream.use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                out.flush()
            }
            val code = conn.responseCode
            if (code == 401) throw AuthException("")
            return code in 200..299
        } finally {
            conn.disconnect()
        }
    }

    /**
     * GET {base}/api/resources/{path} with X-Auth(lanToken). 404 or other non-2xx -> not existing;
     * 401 -> AuthException.
     */
    fun statLan(base: String, lanToken: String, path: String): RemoteStat {
        val conn = (java.net.URL(base + "/api/resources/" + encodePath(path)).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 20_000
            setRequestProperty("X-Auth", lanToken)
        }
        try {
            val code = conn.responseCode
            if (code == 404) return RemoteStat(false, 0L, false)
            if (code == 401) throw AuthException("")
            if (code in 200..299) {
                val o = JSONObject(readText(conn.inputStream))
                return RemoteStat(true, o.optLong("size", 0L), o.optBoolean("isDir", false))
            }
            return RemoteStat(false, 0L, false)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * HEAD the LAN-path tus offset for `rel` with X-Auth(lanToken) + Tus-Resumable;
     * 200 -> Upload-Offset (missing/unparsable -> 0); else 0. Best-effort
     * (exceptions -> 0). Blocking; call off the main thread.
     */
    fun tusOffset(base: String, lanToken: String, rel: String): Long {
        val u = base + "/api/tus/" + encodePath(rel)
        val conn = (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "HEAD"
            setRequestProperty("X-Auth", lanToken)
            setRequestProperty("Tus-Resumable", "1.0.0")
            connectTimeout = 5000
            readTimeout = 15000
        }
        return try {
            if (conn.responseCode == 200) {
                conn.getHeaderField("Upload-Offset")?.toLongOrNull() ?: 0L
            } else 0L
        } catch (_: Exception) {
            0L
        } finally {
            conn.disconnect()
        }
    }

    /**
     * LAN-path tus upload. Resumes from the server's offset (skipping that many bytes of [input]),
     * or creates the upload when there is none, then PATCHes chunks of at most [CHUNK] bytes.
     * Throws IllegalStateException("tus_exists") when creation answers 409. Returns true once the
     * offset reaches `size`; false on any failure or when [shouldContinue] returns false.
     * Blocking; call off the main thread.
     */
    fun tusUpload(
        base: String, lanToken: String, rel: String, input: java.io.InputStream, size: Long,
        onProgress: (Long) -> Unit = {}, shouldContinue: () -> Boolean = { true },
    ): Boolean {
        val u = base + "/api/tus/" + encodePath(rel)
        val offset0 = tusOffset(base, lanToken, rel)
        val start = if (offset0 <= size) offset0 else 0L
        if (start == 0L) {
            val create = (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("X-Auth", lanToken)
                setRequestProperty("Tus-Resumable", "1.0.0")
                setRequestProperty("Upload-Length", size.toString())
                connectTimeout = 5000
                readTimeout = 20_000
            }
            // A 409 on creation is surfaced as a dedicated error rather than a plain failure.
            val code = try {
                try {
                    create.responseCode
                } catch (_: Exception) {
                    0
                }
            } finally {
                create.disconnect()
            }
            if (code == 409) throw IllegalStateException("tus_exists")
            if (code !in 200..299) return false
        } else {
            // Position the input at the resume offset: skip first, then read whatever skip left over.
            var skipped = 0L
            while (skipped < start) {
                val s = input.skip(start - skipped)
                if (s <= 0L) break
                skipped += s
            }
            val skipBuf = ByteArray(65536)
            while (skipped < start) {
                val r = input.read(skipBuf, 0, minOf(65536L, start - skipped).toInt())
                if (r <= 0) return false
                skipped += r
            }
        }
        var offset = start
        val chunk = ByteArray(CHUNK)
        while (offset < size) {
            // Stop before the next chunk once the job is paused/cancelled.
            if (!shouldContinue()) return false
            val want = minOf(CHUNK.toLong(), size - offset).toInt()
            // Fill exactly `want` bytes (input may short-read), so Content-Length matches the body.
            var n = 0
            while (n < want) {
                val r = input.read(chunk, n, want - n)
                if (r <= 0) break
                n += r
            }
            if (n <= 0) return false
            val patch = (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "PATCH"
                setRequestProperty("X-Auth", lanToken)
                setRequestProperty("Tus-Resumable", "1.0.0")
                setRequestProperty("Upload-Offset", offset.toString())
                setRequestProperty("Content-Type", "application/offset+octet-stream")
                doOutput = true
                setFixedLengthStreamingMode(n)
                connectTimeout = 8000
                readTimeout = 180_000
            }
            // Network faults (broken pipe / reset / timeout) count as "not confirmed".
            try {
                patch.outputStream.use { it.write(chunk, 0, n) }
            } catch (_: Exception) {
                patch.disconnect()
                return false
            }
            val code = try {
                patch.responseCode
            } catch (_: Exception) {
                patch.disconnect()
                return false
            }
            val serverOffset = patch.getHeaderField("Upload-Offset")?.toLongOrNull()
            patch.disconnect()
            if (code !in 200..299) return false
            // Advance by what the server confirmed (Upload-Offset); fall back to the bytes sent
            // when the header is missing.
            offset = serverOffset ?: (offset + n)
            onProgress(offset)
        }
        return offset >= size
    }

    /** GET /api/fs/stat?node=&path=. Throws AuthException on 401, ApiException on other non-2xx. */
    fun stat(node: String, path: String): RemoteStat {
        val conn = open("/api/fs/stat?node=" + enc(node) + "&path=" + enc(path), "GET")
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code == 401) throw AuthException("")
        if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
        val o = JSONObject(text)
        return RemoteStat(
            exists = o.optBoolean("exists", false),
            size = o.optLong("size", 0L),
            isDir = o.optBoolean("is_dir", false),
        )
    }

    /**
     * POST /api/fs/upload with node, dir, rel and name query parameters. Streams [input] until EOF.
     * Returns true if the backend queued local->cloud sync. Reports progress via onProgress.
     */
    fun upload(node: String, dir: String, rel: String, input: java.io.InputStream, @Suppress("UNUSED_PARAMETER") size: Long, onProgress: (Long) -> Unit = {}): Boolean {
        val name = rel.substringAfterLast('/')
        val qs = "?node=" + enc(node) + "&dir=" + enc(dir) + "&rel=" + enc(rel) + "&name=" + enc(name)
        val conn = open("/api/fs/upload$qs", "POST")
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.doOutput = true
        // Chunked streaming so the body is not buffered in memory, whatever its size.
        conn.setChunkedStreamingMode(65536)
        try {
            conn.outputStream.use { out ->
                val buf = ByteArray(65536)
                var sent = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    sent += n
                    onProgress(sent)
                }
                out.flush()
            }
            val code = conn.responseCode
            val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
            if (code == 401) throw AuthException("")
            if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
            return try {
                JSONObject(text).optBoolean("queued", false)
            } catch (_: Throwable) {
                false
            }
        } finally {
            conn.disconnect()
        }
    }

    /** GET /api/fs/list?node=&path=. */
    fun list(node: String, path: String): FsListing {
        val conn = open("/api/fs/list?node=" + enc(node) + "&path=" + enc(path), "GET")
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code == 401) throw AuthException("")
        if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
        val o = JSONObject(text)
        val arr = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            FsEntry(
                name = e.optString("name"),
                path = e.optString("path"),
                isDir = e.optBoolean("isDir", false),
                size = e.optLong("size", 0L),
                modified = e.optString("modified").ifBlank { null },
            )
        }
        // Folders first, then by name.
        val sorted = items.sortedWith(
            compareByDescending<FsEntry> { it.isDir }
                .thenBy { it.name.lowercase() }
        )
        return FsListing(path = o.optString("path", path), items = sorted, free = o.optLong("free", 0L))
    }

    /** POST /api/fs/mkdir JSON body {node, dir, name}. Throws on non-2xx. */
    fun mkdir(node: String, dir: String, name: String) {
        val body = JSONObject().put("node", node).put("dir", dir).put("name", name).toString()
        postJson("/api/fs/mkdir", body)
    }

    /** POST /api/fs/delete JSON body {node, path}. Throws on non-2xx. */
    fun remove(node: String, path: String) {
        val body = JSONObject().put("node", node).put("path", path).toString()
        postJson("/api/fs/delete", body)
    }

    private fun postJson(pathname: String, body: String) {
        val conn = open(pathname, "POST")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val text = readText(if (code in 200..299) conn.inputStream else conn.errorStream)
        if (code == 401) throw AuthException("")
        if (code !in 200..299) throw ApiException(code, extractMessage(text, code))
    }

    private fun open(path: String, method: String): HttpURLConnection {
        val url = URL(base + path)
        // Best-effort DNS warm-up; a failure here is ignored.
        runCatching { ensureResolvable(url.host) }
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 20000
        conn.readTimeout = 300000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (insecureTls && conn is HttpsURLConnection) {
            conn.sslSocketFactory = trustAllFactory()
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        return conn
    }

    // Resolves the host up to three times with a short, growing back-off, so a single
    // transient lookup failure does not fail the request.
    private fun ensureResolvable(host: String) {
        if (host.isBlank() || host.matches(Regex(""))) return
        var last: Exception? = null
        repeat(3) { i ->
            try {
                java.net.InetAddress.getAllByName(host); return
            } catch (e: Exception) {
                last = e; try { Thread.sleep(250L * (i + 1)) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            }
        }
        throw (last ?: java.net.UnknownHostException(host))
    }

    private fun readText(stream: java.io.InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun extractMessage(text: String, code: Int): String = try {
        val msg = JSONObject(text).optJSONObject("error")?.optString("message").orEmpty()
        if (msg.isNotBlank()) msg else "HTTP $code"
    } catch (_: Throwable) {
        if (text.isBlank()) "HTTP $code" else text.take(160)
    }

    private fun enc(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")

    /** Trust-all SSLSocketFactory for insecure_tls base URLs. */
    private fun trustAllFactory(): SSLSocketFactory {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        return ctx.socketFactory
    }

    companion object {
        // Bytes sent per tus PATCH request.
        private const val CHUNK = 4 * 1024 * 1024
    }
}
