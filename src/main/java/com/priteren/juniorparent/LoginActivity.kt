/*
 * Signs a parent in with an encrypted account id, which comes either from stored preferences or
 * from a scanned QR code, and hands the server's token to MainActivity. onCreate requests
 * permissions, warns if offline, fills the field from the stored user id, sizes the frame and help
 * popup to a 16:9 area, and sets up the scan, login, help and close buttons. The scan button
 * launches CameraActivity through resultLauncher, whose callback decrypts the QR text, checks its
 * format and age, and puts the re-encrypted key in the field. login() posts the field's text; on
 * success it stores the user id and calls check().
 */
package com.priteren.juniorparent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.priteren.juniorparent.api.APIService
import com.priteren.juniorparent.api.APIUrl
import com.priteren.juniorparent.api.Device
import com.priteren.juniorparent.api.LoginPost
import com.priteren.juniorparent.api.ParentLogin
import com.priteren.juniorparent.api.RetrofitManager
import com.priteren.juniorparent.utils.AESHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {
    /**
     * Created in onCreate; the click listeners that use it with !! can only run after that.
     */
    private var popupWindow: PopupWindow? = null
    private lateinit var account: EditText
    private lateinit var view_login: ImageView
    private lateinit var view_direction: ImageView
    private lateinit var loadImg: RelativeLayout
    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires. The account field is cleared first, so a canceled or
     * rejected scan always leaves it empty.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->

        account.setText("")

        // Only a RESULT_OK return from CameraActivity carries the "qrcode" extra.
        if (RESULT_OK == result!!.resultCode) {

            // The decrypted text must split on "-" into exactly a key and a timestamp: "A7-1000"
            // gives ["A7", "1000"]. A null decrypt becomes an empty list and is rejected as a
            // wrong QR code, and so is a key that itself contains "-".
            val qrcode = AESHelper.decrypt(
                result.data?.getStringExtra("qrcode"),
                "YOUR_AES_KEY"
            )?.split("-") ?: listOf()


            if (qrcode.size != 2) {

                Toast.makeText(this, "請掃描正確的QRCode", Toast.LENGTH_SHORT).show()

            } else {
                val primaryKey = qrcode[0]
                val scanTimeStamp = qrcode[1]
                val nowTimeStamp = System.currentTimeMillis() / 1000
                // Both sides are in seconds, and a code is valid for 24 hours. A stamp of 1000 is
                // accepted while now is at most 1000 + 86400 = 87400.
                if (scanTimeStamp.toInt() + 24 * 3600 < nowTimeStamp.toInt()) {
                    Toast.makeText(this, "此QRCode已經過期", Toast.LENGTH_SHORT).show()
                } else {
                    // The key is re-encrypted so the field holds the same encrypted form as the
                    // stored-uid prefill, which login() sends as enc_uid.
                    val enc_acc = AESHelper.encrypt(
                        primaryKey,
                        "YOUR_AES_KEY"
                    )
                    account.setText(enc_acc)

                }


            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Asks for all four permissions at once if any one of them is missing.
        getPermissions()
        // The offline warning only informs the user; setup continues, and the buttons check again
        // when tapped.
        if (!isOnline()) {
            AlertDialog.Builder(this)
                .setMessage("請確認您的網路連線")
                .show()
        }
        val frame = findViewById<View>(R.id.activity_frame)
        val view_scan = findViewById<View>(R.id.view_scan)
        account = findViewById(R.id.editText_acc)
        loadImg = findViewById(R.id.loadingPanel)
        // Hidden until login() starts a request.
        loadImg.visibility = View.GONE
        view_login = findViewById(R.id.view_login)
        view_direction = findViewById(R.id.view_direction)
        val popupView = LayoutInflater.from(this).inflate(R.layout.popup_qrcode, null)
        val btn_close = popupView.findViewById<View>(R.id.btn_close)

        // login() writes "userId" here on success, so later launches start with the account
        // already filled in.
        val savingStorage = getSharedPreferences("preParentFile", MODE_PRIVATE)
        val uid = savingStorage.getString("userId", null)
        if (uid != null) {
            account.setText(AESHelper.encrypt(uid, "YOUR_AES_KEY"))
        }

        val outMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        val height = outMetrics.heightPixels


        // Largest 16:9 area that fits on the screen
        var w: Float = Math.floor(height / 9 * 16.0).toFloat()
        var h: Float = Math.floor(width / 16 * 9.0).toFloat()
        // Same 16:9 fit as in CameraActivity. A 1920x1080 landscape screen gives w = 1080/9*16 =
        // 1920 ≤ 1920, so h = 1920/16*9 = 1080, and the box fills the screen.
        if (w <= width) {
            h = Math.floor(w / 16 * 9.0).toFloat()
        } else {
            w = Math.floor(h / 9 * 16.0).toFloat()
        }
        val params: ViewGroup.LayoutParams = frame.layoutParams
        params.width = w.toInt()
        params.height = h.toInt()

        frame.layoutParams = params
        // The help popup gets the same size as the frame.
        popupWindow = PopupWindow(popupView)

        popupWindow!!.width = w.toInt()
        popupWindow!!.height = h.toInt()

        view_scan.setOnClickListener {

            val intent = Intent(this, CameraActivity::class.java).apply {
                putExtra("activity", "Main")

            }

            // The result comes back to the resultLauncher callback above.
            resultLauncher.launch(intent)

        }

        view_login.setOnClickListener {

            if (!isOnline()) {
                AlertDialog.Builder(this)
                    .setMessage("請確認您的網路連線")
                    .show()
            } else {
                login()
            }

        }

        view_direction.setOnClickListener {
            if (!isOnline()) {
                AlertDialog.Builder(this)
                    .setMessage("請確認您的網路連線")
                    .show()
            } else {
                // The clicked view supplies the window token; the popup is centred horizontally
                // with no offset.
                popupWindow!!.showAtLocation(it, Gravity.CENTER_HORIZONTAL, 0, 0)
            }

        }
        btn_close.setOnClickListener {
            popupWindow!!.dismiss()
        }

    }

    private fun getPermissions() {

        val androidPerms: Array<String> = arrayOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        var count = 0
        for (perm in androidPerms) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    perm
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                count++
            }
        }
        if (count > 0) {
            ActivityCompat.requestPermissions(this, androidPerms, 1);

        }

    }

    /**
     * The spinner is shown and the button disabled until onResponse or onFailure restores them,
     * which blocks a second submit while a request is pending.
     */
    private fun login() {

        loadImg.visibility = View.VISIBLE
        view_login.isEnabled = false

        val apiService = RetrofitManager.getClient().create(
            APIService::class.java
        )
        val data = LoginPost()
        data.domain = APIUrl().domain
        // Whatever the field holds is sent: the scanned key, the stored uid, or text the user
        // typed.
        data.enc_uid = account.text.toString()
        data.device_id = Device().Android
        apiService.parentLogin(data).enqueue(object : Callback<ParentLogin?> {
            override fun onResponse(call: Call<ParentLogin?>, response: Response<ParentLogin?>) {

                loadImg.visibility = View.GONE
                view_login.isEnabled = true
                val res: ParentLogin? = response.body()
                // A null body or any message other than "success" takes the toast branch.
                if (!res?.message.equals("success")) {

                    Toast.makeText(this@LoginActivity, res?.message, Toast.LENGTH_SHORT).show()


                } else {

                    val savingStorage =
                        getSharedPreferences("preParentFile", MODE_PRIVATE).edit()
                    savingStorage.putString("userId", res?.user_id)
                    // commit() writes synchronously, so the user id is saved before this screen is
                    // finished.
                    savingStorage.commit()
                    // A null token becomes the string "null" through toString().
                    check(res?.token.toString())

                }
            }

            override fun onFailure(call: Call<ParentLogin?>, t: Throwable) {
                loadImg.visibility = View.GONE
                view_login.isEnabled = true
                Toast.makeText(this@LoginActivity, "連線失敗", Toast.LENGTH_SHORT).show()
            }

        })

    }


    /**
     * Passes the token to MainActivity under "token" and finishes this screen so Back does not
     * return to login.
     */
    private fun check(t: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(
            "token",
            t
        )
        startActivity(intent)
        finish()
    }


    /**
     * On API 23 and later, the active network counts only if it has a cellular, Wi-Fi or ethernet
     * transport. Earlier versions use NetworkInfo.isConnected, and with no active network the
     * result is false.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                return activeNetwork.isConnected
            }
        }
        return false
    }


}
