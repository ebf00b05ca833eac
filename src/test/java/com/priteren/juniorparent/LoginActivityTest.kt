/*
 * Drives LoginActivity under Robolectric against a local school server that knows only parent
 * P001. The tests cover login, prefill from saved preferences, the offline refusal, the directions
 * popup and QR scanning. The account field holds the user id encrypted with the key the server
 * decrypts with, so helpers encrypt before typing and tests compare encrypted text. A fresh server
 * starts before each test and stops after it. Tests that reach the network poll the main looper
 * with waitFor, because the answer arrives asynchronously.
 */
package com.priteren.juniorparent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.priteren.juniorparent.utils.AESHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import school.SchoolLoginServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * This must match the key the server passes to AESHelper.decrypt; otherwise every id decrypts
     * to null and is refused as unknown.
     */
    private val key = "YOUR_AES_KEY"
    private lateinit var school: SchoolLoginServer

    @Before
    fun startServer() {
        school = startSchool("P001")
    }

    @After
    fun stopServer() = school.stop()

    private fun start(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.account() = findViewById<EditText>(R.id.editText_acc)

    /**
     * Types the encrypted id and taps login, then returns at once, before the server answers, so
     * callers wait for the outcome themselves.
     */
    private fun logIn(userId: String): LoginActivity {
        val activity = start()
        activity.account().setText(AESHelper.encrypt(userId, key))
        activity.findViewById<View>(R.id.view_login).performClick()
        return activity
    }

    @Test
    fun knownParentIsSavedAndMainOpensWithTheToken() {
        val activity = logIn("P001")
        waitFor { activity.isFinishing }
        val saved = activity.getSharedPreferences("preParentFile", Context.MODE_PRIVATE)
        assertEquals("P001", saved.getString("userId", null))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The server's tokens are random UUID strings of 36 characters, so this only shows that a
        // real token, not an empty one, was passed on.
        assertTrue(next.getStringExtra("token")!!.length > 8)
    }

    @Test
    fun unknownParentGetsTheServersMessageAndCanTryAgain() {
        val activity = logIn("P999")
        val button = activity.findViewById<View>(R.id.view_login)
        // Straight after the tap the button is disabled while the request is in flight; the
        // assertions below show it is enabled again once the refusal arrives.
        assertFalse(button.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The server sends this message when the decrypted id is null or not among its parents.
        assertEquals("查無此家長帳號", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingPanel).visibility)
    }

    @Test
    fun savedUserIdIsPrefilledEncrypted() {
        val prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("preParentFile", Context.MODE_PRIVATE)
        // commit writes synchronously, so the value is stored before start() builds the activity
        // that reads it.
        prefs.edit().putString("userId", "P001").commit()
        assertEquals(AESHelper.encrypt("P001", key), start().account().text.toString())
    }

    @Test
    fun offlineLoginShowsTheConnectionAlertAndPostsNothing() {
        goOffline()
        val activity = start()
        // Keeps whatever dialog was already showing, so the assertNotSame below proves the tap
        // opened a new one.
        val atStart = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.view_login).performClick()
        val alert = ShadowDialog.getLatestDialog()
        assertNotSame(atStart, alert)
        assertEquals("請確認您的網路連線", alert.findViewById<TextView>(android.R.id.message).text)
        // Zero requests shows that the connectivity check runs before anything is posted.
        assertEquals(0, school.requestCount)
    }

    @Test
    fun directionsPopupOpensAndCloses() {
        val activity = start()
        activity.findViewById<View>(R.id.view_direction).performClick()
        val popup = LoginActivity::class.java.getDeclaredField("popupWindow")
            .apply { isAccessible = true }.get(activity) as PopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(popup.isShowing)
    }

    /**
     * Taps scan, checks that CameraActivity was started for a result, then returns RESULT_OK with
     * the given value in the "qrcode" extra, the way CameraActivity answers.
     */
    private fun scan(value: String?): LoginActivity {
        val activity = start()
        activity.findViewById<View>(R.id.view_scan).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component?.className)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("qrcode", value))
        return activity
    }

    @Test
    fun scannedAccountFillsTheFieldEncrypted() {
        // The payload is the id, a dash, then seconds since the epoch; using the current time
        // keeps it inside the validity window.
        val now = System.currentTimeMillis() / 1000
        val activity = scan(AESHelper.encrypt("P001-$now", key))
        assertEquals(AESHelper.encrypt("P001", key), activity.account().text.toString())
    }

    @Test
    fun wrongOrExpiredQrCodeIsRefused() {
        // Without the time suffix the code is refused. The unparseable text below raises a second
        // toast, which is checked by count rather than text.
        scan(AESHelper.encrypt("P001", key))
        assertEquals("請掃描正確的QRCode", ShadowToast.getTextOfLatestToast())
        scan("not a code")
        assertEquals(2, ShadowToast.shownToastCount())

        // This timestamp is one day plus a minute old (86,400 + 60 s), which is past the app's
        // limit, so the account field stays empty.
        val dayAndMore = System.currentTimeMillis() / 1000 - 24 * 3600 - 60
        val activity = scan(AESHelper.encrypt("P001-$dayAndMore", key))
        assertEquals("此QRCode已經過期", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.account().text.toString())
    }
}
