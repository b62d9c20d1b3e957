package com.health.creen

import android.Manifest
import android.app.Activity
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.health.creen.ui.models.UserModel
import com.health.creen.utils.ApiClient
import com.health.creen.utils.AppPreferenceManager
import com.karumi.dexter.DexterActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import stubserver.BackendServer

/** Shared steps of the tests: the backend stand-in, the main looper, a signed-in user. */
object TestSupport {

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** A fresh backend stand-in on a free loopback port, with the app pointed at it. */
    fun startBackend(): BackendServer {
        // Retrofit hands its answers to the main looper only on Android, which it tells by this.
        System.setProperty("java.vm.name", "Dalvik")
        val server = BackendServer.start(0)
        System.setProperty("creen.api.url", server.apiUrl())
        AppPreferenceManager.getInstance(app).clear()
        return server
    }

    /**
     * Points the app at a relay to [server] that notes each endpoint asked in [asked] and passes it
     * on, but lets [answers] answer the endpoints it names.
     */
    fun relay(server: BackendServer, asked: MutableList<String>, answers: Map<String, (HttpExchange) -> Unit>): HttpServer {
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        relay.createContext("/") { ex ->
            val endpoint = ex.requestURI.path.removePrefix("/api/")
            asked += endpoint
            answers[endpoint]?.let { return@createContext it(ex) }
            val c = URL(server.apiUrl() + endpoint).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            for (h in listOf("Authorization", "Content-Type")) ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) }
            if (ex.requestMethod == "POST") c.apply { doOutput = true }.outputStream.use { ex.requestBody.copyTo(it) }
            answer(ex, c.responseCode, (c.errorStream ?: c.inputStream).readBytes())
        }
        // each request on its own thread, so that an answer held back holds back no other
        relay.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        relay.start()
        System.setProperty("creen.api.url", "http://127.0.0.1:${relay.address.port}/api/")
        return relay
    }

    fun answer(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    /** Runs the main looper for a second, so that the app takes the answers to what it asked. */
    fun settle() = repeat(25) { waitUntil("the answers") { true }; Thread.sleep(40) }

    /** Runs the main looper until [condition] holds; answers from the network come meanwhile. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The user grants the storage permissions that [activity] asks for through Dexter. */
    fun grantStoragePermissions(activity: Activity) {
        shadowOf(app).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val request = shadowOf(activity).nextStartedActivity
        check(request.component?.className == DexterActivity::class.java.name) { "no permission request" }
        Robolectric.buildActivity(DexterActivity::class.java, request).setup()
    }

    /** Logs in through the app's API client and stores the user as LoginFragment does. */
    fun signIn(email: String, password: String): UserModel {
        val user = ApiClient().getClient(app).login(email, password, "").execute().body()!!.data!!
        AppPreferenceManager.getInstance(app).saveUserInfo(Gson().toJson(user))
        return user
    }
}
