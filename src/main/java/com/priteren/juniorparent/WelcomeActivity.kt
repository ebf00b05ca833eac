/*
 * Plays the bundled welcome video at the largest 16:9 size that fits the screen, then opens
 * LoginActivity when playback ends and finishes itself so Back does not return here. The
 * completion listener is attached inside the prepared callback, once the player exists.
 */
package com.priteren.juniorparent

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.floor

class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val videoView = findViewById<VideoView>(R.id.videoView)

        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)

        var w_screen = dm.widthPixels
        var h_screen = dm.heightPixels

        // Fit a 16:9 area inside the screen
        var w_set = floor((h_screen / 9 * 16).toDouble()).toFloat()
        // Same Int-truncating 16:9 fit as MainActivity; a 2340x1080 screen yields 1920x1080.
        var h_set = floor((w_screen / 16 * 9).toDouble()).toFloat()


        if (w_set <= w_screen) {
            h_set =  floor((w_set / 16 * 9).toDouble()).toFloat()
        } else {
            w_set = floor((h_set / 9 * 16).toDouble()).toFloat()
        }

        val viewParams = videoView.layoutParams
        viewParams.width = w_set.toInt()
        viewParams.height = h_set.toInt()
        videoView.layoutParams = viewParams

        // The URI joins the fixed package name with the raw resource id, not its file name.
        videoView.setVideoPath("android.resource://com.priteren.juniorparent/" + R.raw.welcome)
        videoView.start()
        videoView.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.setOnCompletionListener {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }
}
