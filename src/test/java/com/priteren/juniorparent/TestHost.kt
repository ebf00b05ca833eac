package com.priteren.juniorparent

import android.net.ConnectivityManager
import android.os.Looper
import com.priteren.juniorparent.api.RetrofitManager
import okhttp3.internal.platform.Platform
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import school.SchoolLoginServer

/** Robolectric's active network is cellular: take its transports away. */
fun goOffline() {
    val cm = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager::class.java) as ConnectivityManager
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
}

/**
 * Starts the school's server, then builds the app's Retrofit client (once a JVM) as on a device:
 * Retrofit hands callbacks to the main thread only when java.vm.name is "Dalvik", while OkHttp
 * must keep its JVM platform.
 */
fun startSchool(vararg parents: String): SchoolLoginServer {
    val server = SchoolLoginServer(parents.toSet())
    server.start()
    Platform.get()
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        RetrofitManager.getClient()
    } finally {
        System.setProperty("java.vm.name", vm)
    }
    return server
}

/** Runs the main looper until the server's answer has reached the app. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
