/*
 * Previews a text or office document as the HTML page the server renders for it, in a WebView.
 * FilesActivity starts it with the node, path and name extras; the name is the title, the page is
 * serverUrl/api/fs/preview?node=&path=&token=, the spinner shows until the page has loaded, and a
 * load error replaces it with a message.
 */
package com.renvaria.personalcloud.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.renvaria.personalcloud.data.Prefs
import com.renvaria.personalcloud.databinding.ActivityOfficePreviewBinding

/** 文档预览：服务端把 txt / docx / xlsx / pptx 转成网页，这里用 WebView 打开。 */
class OfficePreviewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOfficePreviewBinding
    private val prefs by lazy { Prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOfficePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val node = intent.getStringExtra("node").orEmpty()
        val path = intent.getStringExtra("path").orEmpty()
        binding.tvDocTitle.text = intent.getStringExtra("name").orEmpty()
        binding.btnDocClose.setOnClickListener { finish() }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                binding.docLoading.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) showError(error.description.toString())
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (request.isForMainFrame) showError("HTTP ${response.statusCode}")
            }
        }
        binding.webView.loadUrl(
            "${prefs.serverUrl.trimEnd('/')}/api/fs/preview" +
                "?node=${Uri.encode(node)}&path=${Uri.encode(path)}&token=${Uri.encode(prefs.token)}"
        )
    }

    private fun showError(reason: String) {
        binding.docLoading.visibility = View.GONE
        binding.tvDocError.visibility = View.VISIBLE
        binding.tvDocError.text = "预览失败：$reason"
    }
}
