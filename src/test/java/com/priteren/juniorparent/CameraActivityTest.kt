/*
 * Checks both ways CameraActivity ends under Robolectric. A QR detection handed to its barcode
 * detector's processor finishes it with RESULT_OK and the code's value in the "qrcode" extra. A
 * tap on its text view finishes it with RESULT_CANCELED. Each test builds a fresh activity through
 * create, start and resume, so no state carries between them.
 */
package com.priteren.juniorparent

import android.app.Activity
import android.util.SparseArray
import android.view.View
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private fun start() = Robolectric.buildActivity(CameraActivity::class.java).setup().get()

    @Test
    fun firstDetectedQrCodeIsHandedBack() {
        val activity = start()
        // Decoding is Play services' work on a device: hand the processor a detection directly.
        val field = Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val processor = field.get(activity.barcodeDetector) as Detector.Processor<Barcode>
        val items = SparseArray<Barcode>()
        items.put(0, Barcode().apply { displayValue = "scanned" })
        processor.receiveDetections(Detector.Detections(items, Frame.Metadata(), false))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // "qrcode" is the same extra key that LoginActivityTest's scan helper delivers back to
        // LoginActivity.
        assertEquals("scanned", shadowOf(activity).resultIntent.getStringExtra("qrcode"))
    }

    @Test
    fun tappingTheTextCancels() {
        val activity = start()
        activity.findViewById<View>(R.id.textView).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
