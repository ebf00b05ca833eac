/*
 * Stand-in for the school's login server, which can't be had here. It compiles with the test
 * sources; the app doesn't ship it. MockWebServer serves POST /app-login/parent-login over HTTPS
 * on localhost port 443, where stubs/hosts (surefire's -Djdk.net.hosts.file) sends APIUrl's
 * domain. It logs in the parents that its caller gives it. Its certificate is put in a trust
 * store that the javax.net.ssl.trustStore properties name, so start it before the app's first
 * request.
 */
package school

import com.google.gson.Gson
import com.priteren.juniorparent.api.APIUrl
import com.priteren.juniorparent.api.LoginPost
import com.priteren.juniorparent.api.ParentLogin
import com.priteren.juniorparent.utils.AESHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID

class SchoolLoginServer(private val parents: Set<String>) : Dispatcher() {
    private val server = MockWebServer()
    val requestCount: Int get() = server.requestCount

    fun start() {
        server.useHttps(handshake.sslSocketFactory(), false)
        server.setDispatcher(this)
        server.start(InetAddress.getByName("localhost"), 443)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/app-login/parent-login") {
            return MockResponse().setResponseCode(404)
        }
        val post = Gson().fromJson(request.body.readUtf8(), LoginPost::class.java)
        val userId = AESHelper.decrypt(post.enc_uid, "YOUR_AES_KEY")
        val answer = ParentLogin()
        when {
            post.domain != DOMAIN -> answer.message = "這不是本校的網域"
            userId == null || userId !in parents -> answer.message = "查無此家長帳號"
            else -> {
                answer.message = "success"
                answer.user_id = userId
                answer.token = UUID.randomUUID().toString()
            }
        }
        return MockResponse().setBody(Gson().toJson(answer))
    }

    companion object {
        private val DOMAIN = APIUrl().domain

        /** One certificate a JVM, since the JVM reads its trust store once. */
        private val handshake: HandshakeCertificates by lazy {
            val held = HeldCertificate.Builder().addSubjectAlternativeName(DOMAIN).build()
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setCertificateEntry(DOMAIN, held.certificate())
            val file = File.createTempFile("school", ".p12")
            file.deleteOnExit()
            file.outputStream().use { store.store(it, "school".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "school")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
