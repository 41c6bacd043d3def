/*
 * Holds the app's settings, its login state and a registry of failed uploads. Plain settings live
 * in one private SharedPreferences file, and the token goes to an encrypted store that is opened
 * lazily on first use. Failures are kept as one JSON object in the app's files directory, keyed by
 * item key, alongside a separate append-only text log. The failure methods synchronize on the
 * Prefs instance, so their read-modify-write steps on the JSON file do not interleave.
 */
package com.renvaria.personalcloud.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 个人偏好 + 登录态。
 *  - 普通偏好走 SharedPreferences
 *  - JWT token 走 EncryptedSharedPreferences(AES256-GCM)
 */
class Prefs(context: Context) {

    /**
     * The application context is held so that a Prefs built from an activity does not keep that
     * activity alive.
     */
    private val app = context.applicationContext
    private val sp: SharedPreferences =
        app.getSharedPreferences("personal_cloud", Context.MODE_PRIVATE)

    /**
     * Built only when token is first read or written; on any error during key or file setup, the
     * token is stored in the plain preferences under the same key.
     */
    private val secure: SharedPreferences by lazy {
        // 创建 EncryptedSharedPreferences 失败时降级到普通 SharedPreferences
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "personal_cloud_secure",
                masterKey,
                app,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (t: Throwable) {
            sp
        }
    }

    // ---- 连接 ----
    var serverUrl: String
        get() = sp.getString(KEY_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString(KEY_SERVER, v).apply()

    var username: String
        get() = sp.getString(KEY_USER, "") ?: ""
        set(v) = sp.edit().putString(KEY_USER, v).apply()

    /**
     * Reads and writes go through secure, so the first access here triggers the lazy setup above.
     */
    var token: String
        get() = secure.getString(KEY_TOKEN, "") ?: ""
        set(v) = secure.edit().putString(KEY_TOKEN, v).apply()

    var nodeId: String
        get() = sp.getString(KEY_NODE, "") ?: ""
        set(v) = sp.edit().putString(KEY_NODE, v).apply()

    var firstNodeId: String
        get() = sp.getString(KEY_FIRST_NODE, "") ?: ""
        set(v) = sp.edit().putString(KEY_FIRST_NODE, v).apply()

    // ---- 上传失败登记 ----
    // 持久化到应用私有文件
    // JSON 结构: { key: { "name": "...", "size": 123, "count": 3, "error": "...", "at": 1696... } }
    private val failFile: File get() = File(app.filesDir, "upload-failures.json")
    /** 详细上传失败日志(每行一条失败记录) */
    private val failLogFile: File get() = File(app.filesDir, "upload-failures.log")

    /**
     * A missing file gives an empty object, and so does an unreadable or malformed one, so the
     * next save starts over from empty.
     */
    @Synchronized
    fun loadFailures(): JSONObject = try {
        if (failFile.exists()) JSONObject(failFile.readText()) else JSONObject()
    } catch (_: Throwable) { JSONObject() }

    @Synchronized
    private fun saveFailures(o: JSONObject) {
        // Write errors are swallowed, so a failed save leaves the previous file content and the
        // caller is not told.
        try { failFile.writeText(o.toString()) } catch (_: Throwable) {}
    }

    /**
     * Returns 0 when the key has no entry or its entry lacks a count.
     */
    fun failureCount(key: String): Int = try {
        loadFailures().optJSONObject(key)?.optInt("count", 0) ?: 0
    } catch (_: Throwable) { 0 }

    /** 记录一次失败,返回该条累计失败次数 */
    @Synchronized
    fun recordFailure(key: String, name: String, size: Long, error: String?): Int {
        // Example: an entry with count 2 becomes 3, and that 3 is returned. Name, size, error and
        // time are overwritten with the latest attempt, and a null error is stored as an empty
        // string.
        val all = loadFailures()
        val item = all.optJSONObject(key) ?: JSONObject()
        val cnt = item.optInt("count", 0) + 1
        item.put("name", name)
        item.put("size", size)
        item.put("count", cnt)
        item.put("error", error ?: "")
        item.put("at", System.currentTimeMillis())
        all.put(key, item)
        saveFailures(all)
        return cnt
    }

    /** 清除某条的失败记录 */
    @Synchronized
    fun clearFailure(key: String) {
        // The file is rewritten only when the key existed, so clearing an unknown key costs one
        // read.
        val all = loadFailures()
        if (all.has(key)) {
            all.remove(key)
            saveFailures(all)
        }
    }

    /** 全部失败项,按失败次数降序 */
    fun failureList(): List<JSONObject> {
        return try {
            val all = loadFailures()
            // Each entry gets its own key added as a key field. Entries that are not JSON objects
            // are dropped, and equal counts keep their iteration order.
            all.keys().asSequence()
                .mapNotNull { k -> all.optJSONObject(k)?.put("key", k) }
                .sortedByDescending { it.optInt("count", 0) }
                .toList()
        } catch (_: Throwable) { emptyList() }
    }

    /** 失败日志文件绝对路径 */
    fun failureLogPath(): String = failLogFile.absolutePath

    /** 追加一条详细失败记录到日志文件(每行:时间 \t 名称 \t 大小 \t key \t 错误) */
    @Synchronized
    fun appendFailureLog(name: String, size: Long, key: String, error: String?) {
        try {
            // The formatter is created per call in the device's default time zone; any IO error
            // drops the line silently.
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(Date())
            failLogFile.appendText("$ts\t$name\t$size\t$key\t${error ?: ""}\n")
        } catch (_: Throwable) { /* ignore */ }
    }

    /** 清空全部失败登记 */
    fun clearAllFailures() {
        // Only the JSON registry is removed; the text log written by appendFailureLog stays.
        try { failFile.delete() } catch (_: Throwable) {}
    }

    // ---- 备份项开关 ----
    var backupContacts: Boolean
        get() = sp.getBoolean(KEY_CONTACTS, true)
        set(v) = sp.edit().putBoolean(KEY_CONTACTS, v).apply()

    var backupPhotos: Boolean
        get() = sp.getBoolean(KEY_PHOTOS, true)
        set(v) = sp.edit().putBoolean(KEY_PHOTOS, v).apply()

    var backupFolder: Boolean
        get() = sp.getBoolean(KEY_FOLDER, false)
        set(v) = sp.edit().putBoolean(KEY_FOLDER, v).apply()

    // ---- 策略 ----
    var maxVideoMb: Int
        get() = sp.getInt(KEY_MAX_VIDEO_MB, 100)
        set(v) = sp.edit().putInt(KEY_MAX_VIDEO_MB, v).apply()

    var includeVideos: Boolean
        get() = sp.getBoolean(KEY_VIDEOS, false)
        set(v) = sp.edit().putBoolean(KEY_VIDEOS, v).apply()

    var wifiOnly: Boolean
        get() = sp.getBoolean(KEY_WIFI, true)
        set(v) = sp.edit().putBoolean(KEY_WIFI, v).apply()

    var autoBackup: Boolean
        get() = sp.getBoolean(KEY_AUTO, false)
        set(v) = sp.edit().putBoolean(KEY_AUTO, v).apply()

    // ---- 备份目录 ----
    var folderUri: String
        get() = sp.getString(KEY_FOLDER_URI, "") ?: ""
        set(v) = sp.edit().putString(KEY_FOLDER_URI, v).apply()

    var folderLabel: String
        get() = sp.getString(KEY_FOLDER_LABEL, "") ?: ""
        set(v) = sp.edit().putString(KEY_FOLDER_LABEL, v).apply()

    // ---- 状态 ----
    var lastBackupAt: Long
        get() = sp.getLong(KEY_LAST_AT, 0L)
        set(v) = sp.edit().putLong(KEY_LAST_AT, v).apply()

    var lastSummary: String
        get() = sp.getString(KEY_LAST_SUMMARY, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_SUMMARY, v).apply()

    /** 跳过自签证书校验,默认关闭 */
    var allowInsecureTls: Boolean
        get() = sp.getBoolean(KEY_INSECURE_TLS, false)
        set(v) = sp.edit().putBoolean(KEY_INSECURE_TLS, v).apply()

    /**
     * Logged in means a non-blank token, so both the empty string set by logout and a
     * whitespace-only token count as logged out.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()

    /**
     * Only the token is cleared; the server, user and node ids remain for the next login.
     */
    fun logout() { token = "" }

    companion object {
        const val DEFAULT_SERVER = "https://cloud-host.example/nas"
        private const val KEY_SERVER = "server_url"
        private const val KEY_USER = "username"
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_NODE = "node_id"
        private const val KEY_FIRST_NODE = "first_node_id"
        private const val KEY_CONTACTS = "backup_contacts"
        private const val KEY_PHOTOS = "backup_photos"
        private const val KEY_FOLDER = "backup_folder"
        private const val KEY_MAX_VIDEO_MB = "max_video_mb"
        private const val KEY_VIDEOS = "include_videos"
        private const val KEY_WIFI = "wifi_only"
        private const val KEY_AUTO = "auto_backup"
        private const val KEY_FOLDER_URI = "folder_uri"
        private const val KEY_FOLDER_LABEL = "folder_label"
        private const val KEY_LAST_AT = "last_backup_at"
        private const val KEY_LAST_SUMMARY = "last_backup_summary"
        private const val KEY_INSECURE_TLS = "allow_insecure_tls"
    }
}
