/*
 * Lets the user sign in to a server and check for an app update from the sign-in screen. onCreate
 * goes straight to HomeActivity when Prefs reports a login. Otherwise it prefills the saved server
 * and user and wires the two buttons. doLogin validates the fields, runs NasApi.login on the IO
 * dispatcher inside lifecycleScope, then stores the server, username and token before opening
 * home. checkUpdate picks a base address with serverBase, fetches version JSON off the main thread
 * through fetchVersion, and shows a dialog whose download button opens the returned url, with
 * failures shown in tvError.
 */
package com.renvaria.personalcloud.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renvaria.personalcloud.BuildConfig
import com.renvaria.personalcloud.R
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.databinding.ActivityLoginBinding
import com.renvaria.personalcloud.net.NasApi
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录页：填写服务器地址、用户名和口令，登录成功后进入主页；
 * 已登录时直接进入主页。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Created on first use, after the Activity has a Context, and then reused for every read and
     * write.
     */
    private val prefs by lazy { Prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning here leaves both click listeners unset, since openHome finishes this screen.
        if (prefs.isLoggedIn) {
            openHome()
            return
        }

        // 预填上次的服务器地址、用户名
        binding.etServer.setText(prefs.serverUrl)
        binding.etUser.setText(prefs.username)

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.tvCheckUpdate.setOnClickListener { checkUpdate() }
    }

    private fun doLogin() {
        val server = binding.etServer.text?.toString()?.trim().orEmpty()
        val user = binding.etUser.text?.toString()?.trim().orEmpty()
        // The password is not trimmed, so leading or trailing spaces stay part of it, unlike the
        // server and user fields.
        val pw = binding.etPassword.text?.toString().orEmpty()

        if (server.isBlank() || user.isBlank() || pw.isBlank()) {
            showError("请填写服务器地址、用户名和口令")
            return
        }

        // Disabled while the request runs so a second tap can't start a parallel login; the
        // finally block turns it back on.
        binding.btnLogin.isEnabled = false
        binding.tvError.text = ""

        lifecycleScope.launch {
            try {
                val api = NasApi(server, insecureTls = prefs.allowInsecureTls)
                // The result is destructured, so login must return a value with two components,
                // the token and a user object.
                val (token, nasUser) = withContext(Dispatchers.IO) {
                    api.login(user, pw)
                }
                // 登录成功：持久化服务器地址 / 账号 / token
                prefs.serverUrl = server.trimEnd('/')
                // Falls back to the typed name when the server returns a blank username.
                prefs.username = nasUser.username.ifBlank { user }
                prefs.token = token
                openHome()
            } catch (e: Exception) {
                showError(e.message ?: "")
            } finally {
                binding.btnLogin.isEnabled = true
            }
        }
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
    }

    /** 取当前输入的服务器地址；为空则回退到已保存的 */
    private fun serverBase(): String {
        val input = binding.etServer.text?.toString()?.trim().orEmpty()
        val base = if (input.isBlank()) prefs.serverUrl else input
        return base.trimEnd('/')
    }

    /**
     * 检查更新：用输入或已保存的服务器地址请求 GET /api/app/version。
     */
    private fun checkUpdate() {
        val base = serverBase()
        if (base.isBlank()) {
            showError(""); return
        }
        binding.checkUpdateBusy(true)
        lifecycleScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { fetchVersion(base) }
                // A response without version_code parses as 0, which for any non-negative build
                // code makes hasNew false.
                val hasNew = info.versionCode > BuildConfig.VERSION_CODE
                val builder = StringBuilder("当前版本：1.4.1（23）\n")
                builder.append("${info.versionName}${info.versionCode}")
                if (info.notes.isNotBlank()) {
                    builder.append("\n").append(info.notes)
                }
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle(if (hasNew) "" else "已是最新版本")
                    .setMessage(builder.toString())
                    .setPositiveButton("去下载") { _, _ ->
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)))
                        } catch (e: Exception) {
                            showError("无法打开下载链接：${e.message}")
                        }
                    }
                    .setNegativeButton("", null)
                    .show()
            } catch (e: Exception) {
                showError("${e.message}")
            } finally {
                binding.checkUpdateBusy(false)
            }
        }
    }

    /**
     * Declared as a binding extension so it can touch the views directly and be called as
     * binding.checkUpdateBusy(...).
     */
    private fun ActivityLoginBinding.checkUpdateBusy(busy: Boolean) {
        tvCheckUpdate.isEnabled = !busy
        tvCheckUpdate.text =
            if (busy) "" else getString(R.string.check_update)
    }

    /** /api/app/version 返回的版本信息 */
    private data class VersionInfo(
        val versionName: String,
        val versionCode: Int,
        val url: String,
        val notes: String,
    )

    /** 拉取 /api/app/version；HTTP 非 2xx 时抛异常 */
    private fun fetchVersion(base: String): VersionInfo {
        /**
         * Both timeouts are 8 seconds, so an unreachable host fails with an exception instead of
         * blocking the IO thread indefinitely.
         */
        val conn = (URL("$base/api/app/version").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            requestMethod = "GET"
        }
        try {
            // Reading responseCode sends the request; checking it first makes a non-2xx status
            // throw before any body is read.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val o = JSONObject(body)
            // url 为相对路径时相对服务器地址解析
            var url = o.optString("url", "")
            if (!url.startsWith("http")) {
                url = URI(base).resolve(url).toString()
            }
            return VersionInfo(
                versionName = o.optString("version", "?"),
                versionCode = o.optInt("version_code", 0),
                url = url,
                notes = o.optString("notes", ""),
            )
        } finally {
            // Runs on success and on every exception thrown above.
            conn.disconnect()
        }
    }

    private fun openHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from home does not return to
        // the login form.
        finish()
    }
}
