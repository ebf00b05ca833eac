/*
 * Follows the app's launch. The launcher intent opens WelcomeActivity, which plays the raw welcome
 * video in a box sized to the screen width at 16:9. When playback completes, it starts
 * LoginActivity and finishes. The test fires the video's callbacks by hand.
 */
package com.priteren.juniorparent

import android.content.ComponentName
import android.media.MediaPlayer
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun playsTheWelcomeVideoInA16by9BoxThenOpensLogin() {
        val launch = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.priteren.juniorparent")!!
        assertEquals(WelcomeActivity::class.java.name, launch.component?.className)
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        val videoView = activity.findViewById<VideoView>(R.id.videoView)
        val video = shadowOf(videoView)
        // An android.resource URI built from the package name and the raw resource id.
        assertEquals("android.resource://com.priteren.juniorparent/${R.raw.welcome}", video.videoPath)
        // Robolectric's default screen is 320x470 px: the 16:9 box is 320x180.
        val params = videoView.layoutParams
        assertEquals(320, params.width)
        assertEquals(180, params.height)

        val player = MediaPlayer()
        // Prepared must fire first: invoking completion on the player it received only works if
        // the activity set its completion listener there.
        video.onPreparedListener.onPrepared(player)
        shadowOf(player).invokeCompletionListener()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(activity, LoginActivity::class.java), next.component)
        assertTrue(activity.isFinishing)
    }
}
