/*
 * Plays a streamed audio or video URL passed in the launching intent, using a VideoView with an
 * attached MediaController. onCreate reads the url, title and audio-flag extras, shows the title,
 * and finishes at once with a toast if the url is blank. Listeners then drive the screen: prepared
 * hides the spinner and starts playback, error shows the error codes, completion shows a finished
 * message. onPause pauses playback and onDestroy stops it.
 */
package com.renvaria.personalcloud.ui

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renvaria.personalcloud.databinding.ActivityPlayerBinding

/**
 * 流媒体播放：使用系统 [android.widget.VideoView]（底层 MediaPlayer）。
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Intent extra keys; only EXTRA_URL is required, since a missing title becomes empty text and
     * a missing audio flag means false.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_AUDIO = "audio"
    }

    private lateinit var binding: ActivityPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val url: String = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title: String = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val isAudio = intent.getBooleanExtra(EXTRA_AUDIO, false)

        binding.tvPlayerTitle.text = title
        binding.btnPlayerClose.setOnClickListener { finish() }
        if (isAudio) {
            binding.tvPlayerHint.text = "正在播放音频…"
        }

        // A missing url extra also lands here, because orEmpty turns null into an empty string.
        if (url.isBlank()) {
            Toast.makeText(this, "地址为空", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val mediaController = MediaController(this)
        mediaController.setAnchorView(binding.videoView)
        binding.videoView.setMediaController(mediaController)

        // Playback starts only here, once the preparation begun by setVideoURI below completes.
        binding.videoView.setOnPreparedListener { mp: MediaPlayer ->
            binding.playerLoading.visibility = View.GONE
            binding.tvPlayerHint.visibility = View.GONE
            mp.isLooping = false
            binding.videoView.start()
        }
        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        binding.videoView.setOnErrorListener { _: MediaPlayer?, what: Int, extra: Int ->
            binding.playerLoading.visibility = View.GONE
            binding.tvPlayerHint.visibility = View.VISIBLE
            binding.tvPlayerHint.text = "播放失败（$what/$extra）\n可尝试下载后播放"
            true
        }
        binding.videoView.setOnCompletionListener {
            binding.tvPlayerHint.visibility = View.VISIBLE
            binding.tvPlayerHint.text = "播放完毕"
        }

        // All listeners are registered before the URI is set, so no prepared or error event is
        // missed.
        binding.videoView.setVideoURI(Uri.parse(url))
        binding.videoView.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        // Any exception from pausing is swallowed so the lifecycle callback still completes.
        runCatching { binding.videoView.pause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        runCatching { binding.videoView.stopPlayback() }
    }
}
