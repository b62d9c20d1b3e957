package com.health.creen

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.health.creen.ui.activities.main.MainActivity
import com.health.creen.utils.AppPreferenceManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import kotlinx.android.synthetic.main.fragment_sportapp.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

@RunWith(RobolectricTestRunner::class)
class SportAppTest {
    private lateinit var server: BackendServer
    private lateinit var relay: HttpServer
    private val asked = Collections.synchronizedList(ArrayList<String>())

    @Before
    fun start() {
        server = TestSupport.startBackend()
        TestSupport.signIn("sara@example.com", "sara1234")
    }

    @After
    fun stop() {
        relay.stop(0)
        server.stop()
    }

    /**
     * The sport tab, the app asking through a relay that notes each endpoint and passes it to the
     * stand-in, but lets [club] answer users/club (only a test may say "paid").
     */
    private fun openSportTab(club: ((HttpExchange) -> Unit)?): View {
        relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        relay.createContext("/") { ex ->
            val endpoint = ex.requestURI.path.removePrefix("/api/")
            asked += endpoint
            if (endpoint == "users/club" && club != null) return@createContext club(ex)
            val c = URL(server.apiUrl() + endpoint).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            for (h in listOf("Authorization", "Content-Type")) ex.requestHeaders.getFirst(h)?.let { c.setRequestProperty(h, it) }
            if (ex.requestMethod == "POST") c.apply { doOutput = true }.outputStream.use { ex.requestBody.copyTo(it) }
            answer(ex, c.responseCode, (c.errorStream ?: c.inputStream).readBytes())
        }
        relay.start()
        System.setProperty("creen.api.url", "http://127.0.0.1:${relay.address.port}/api/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_sorts
        return activity.fragment3.requireView()
    }

    private fun answer(ex: HttpExchange, status: Int, body: ByteArray) {
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it.isShowing }

    @Test
    fun unpaidClubKeepsTheTabWithoutChannel() {
        val tab = openSportTab(null)
        TestSupport.waitUntil("the club check's end") { "users/club" in asked && !loadingShown() }
        assertEquals(View.VISIBLE, tab.offlineView.visibility)
        assertEquals(View.GONE, tab.channelView.visibility)
        assertEquals(0, tab.advntgsContainer.childCount)
        assertFalse("channel" in asked)
    }

    @Test
    fun paidClubShowsTheChannelAndAdvantages() {
        val tab = openSportTab { answer(it, 200, """{"data":"paid"}""".toByteArray()) }
        TestSupport.waitUntil("the channel") { tab.channelView.visibility == View.VISIBLE && !loadingShown() }
        assertEquals("Creen Sport Club", tab.channelName.text.toString())
        assertEquals(View.GONE, tab.offlineView.visibility)
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", AppPreferenceManager.getInstance(TestSupport.app).channel)
        assertEquals(TestSupport.app.resources.getStringArray(R.array.sportAppArray).size, tab.advntgsContainer.childCount)
    }

    @Test
    fun clubCheckWithoutAnswerEndsTheLoading() {
        val tab = openSportTab { it.close() } // the connection drops
        TestSupport.waitUntil("the club check's end") { "users/club" in asked && !loadingShown() }
        assertEquals(View.GONE, tab.channelView.visibility)
        assertFalse("channel" in asked)
    }
}
