package com.quarivio.downloader

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Lets the user find a video on YouTube's mobile site and hands its watch link back. */
class YoutubeBrowseActivity : AppCompatActivity() {
    companion object {
        const val HOME_URL = "https://m.youtube.com/"
        const val MENU_USE_VIDEO = 1
    }

    lateinit var webView: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.youtube_browse_title)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient =
            object : WebViewClient() {
                // Links inside YouTube stay in this view; others are not followed.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val host = request.url.host.orEmpty()
                    return !(host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com"))
                }
            }
        setContentView(webView)
        webView.loadUrl(HOME_URL)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_USE_VIDEO, Menu.NONE, R.string.youtube_browse_use_video)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_USE_VIDEO) return super.onOptionsItemSelected(item)
        val videoId = webView.url?.let(YoutubeUrlParser::parseVideoId)
        if (videoId == null) {
            Toast.makeText(this, R.string.youtube_browse_open_video_first, Toast.LENGTH_SHORT).show()
            return true
        }
        setResult(RESULT_OK, Intent().putExtra("watchUrl", YoutubeUrlParser.canonicalWatchUrl(videoId)))
        finish()
        return true
    }

    /** Back goes back in the page history first, then finishes cancelled. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
