/*
 * Shows a camera preview in a 16:9 box and returns the first QR code it reads to the caller as an
 * activity result. onCreate sizes the frame and SurfaceView, builds a QR-only BarcodeDetector and
 * a CameraSource that feeds it, then sets up three callbacks. The surface callback starts and
 * stops the camera along with the preview surface. The detector processor turns a detection into
 * RESULT_OK with a "qrcode" extra, and a tap on the text view returns RESULT_CANCELED. onDestroy
 * releases the CameraSource.
 */
package com.priteren.juniorparent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class CameraActivity : AppCompatActivity() {
    /**
     * Built in onCreate and used by the surface callbacks and onDestroy, so it has to be set
     * before any of them can run.
     */
    lateinit var cameraSource: CameraSource
    lateinit var barcodeDetector: BarcodeDetector
    lateinit var textView: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        val frame = findViewById<View>(R.id.activity_frame)
        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        textView = findViewById(R.id.textView)
        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        val height = outMetrics.heightPixels

        // Largest 16:9 area that fits on the screen
        var w: Float = Math.floor(height / 9 * 16.0).toFloat()
        var h: Float = Math.floor(width / 16 * 9.0).toFloat()
        // Both first guesses start with Int division, so remainders are dropped before scaling. On
        // a 1080x2340 portrait screen, w = 2340/9*16 = 4160 and h = 1080/16*9 = 603. Since 4160 is
        // wider than 1080, w becomes 603/9*16 = 1072, which gives a 1072x603 box.
        if (w <= width) {
            h = Math.floor(w / 16 * 9.0).toFloat()
        } else {
            w = Math.floor(h / 9 * 16.0).toFloat()
        }
        var params = frame.layoutParams
        params.width = w.toInt()
        params.height = h.toInt()
        frame.layoutParams = params
        params = surfaceView.layoutParams
        params.width = w.toInt()
        params.height = h.toInt()
        surfaceView.layoutParams = params
        barcodeDetector =
            BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setAutoFocusEnabled(true)
            .setRequestedPreviewSize(w.toInt(), h.toInt())
            .build()
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                // Without the camera permission the camera is never started and the surface stays
                // empty; LoginActivity.getPermissions is where the permission is requested.
                if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                try {
                    cameraSource.start(surfaceHolder)
                } catch (e: IOException) {
                    e.printStackTrace()
                    setResult(RESULT_CANCELED)
                    finish()
                }
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                cameraSource.stop()
            }

            override fun surfaceChanged(
                surfaceHolder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }
        })
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {}
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {

                val barcodes = detections.detectedItems
                // Only the first detected code is used, and frames with no codes are ignored.
                if (barcodes.size() != 0) {

                    val intent = Intent(
                        this@CameraActivity,
                        LoginActivity::class.java
                    ).apply {
                        putExtra("qrcode", barcodes.valueAt(0)?.displayValue)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    // The result is set on the UI thread. The isFinishing check stops later
                    // detections, which can keep arriving until the camera stops, from setting a
                    // second result.
                    runOnUiThread {
                        if (!isFinishing) {
                            setResult(
                                RESULT_OK,
                                intent
                            )
                            finish()
                        }
                    }

                }
            }
        })
        textView.setOnClickListener {

            val intent = Intent(this@CameraActivity, LoginActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            // Tapping the text view backs out with RESULT_CANCELED, and LoginActivity handles that
            // like a failed scan by leaving the account field empty.
            setResult(RESULT_CANCELED, intent)
            finish()

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the camera held by the CameraSource once the activity is gone.
        cameraSource.release()
    }
}
