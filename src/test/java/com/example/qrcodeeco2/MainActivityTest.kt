/*
 * Drives MainActivity under Robolectric against a local MockWebServer, checking its buttons and
 * what a scan uploads. setUp starts the server, points RetrofitInstance at it, then builds the
 * activity. Tests find Compose nodes by their text, tap them with raw touch events and idle the
 * main looper. scan sets the code the scanner reports and waits for a Toast, while link builds
 * that code from a fixed byte layout.
 */
package com.example.qrcodeeco2

import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.TimeUnit.SECONDS
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Set before the activity is built, so the rebuilt api already targets this server when
        // the activity uses it.
        RetrofitInstance.baseUrl = server.url("/").toString()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    private fun root() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewRootForTest

    /**
     * Keys are each node's Text values joined with ", "; nodes without text map to "", and when
     * keys repeat the last node wins.
     */
    private fun texts() = root().semanticsOwner.getAllSemanticsNodes(true)
        .associateBy { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString() }

    private fun tap(text: String) {
        // getValue throws if no node carries exactly this text, failing the test.
        val center = texts().getValue(text).boundsInRoot.center
        // A DOWN then an UP at the same point makes a click.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root().view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, center.x, center.y, 0))
        }
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Scans [code] (null: none in view) and gives the Toast that follows within [millis], if any. */
    private fun scan(code: String?, millis: Int = 5000): String? {
        // Clears Toasts from earlier scans so only one raised by this tap is returned.
        ShadowToast.reset()
        GmsBarcodeScanning.codeInView = code
        tap("Очитај код!")
        // The default 5000 ms gives 100 rounds; the sleep leaves time for work done outside the
        // main looper.
        repeat(millis / 50) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** A scanned link: number 0000000000000123, code 1, [count] at byte 43, then [pib]. */
    private fun link(count: Int, pib: String): String {
        // 44 fixed bytes then the pib, so link(9, "123456789") is 53 bytes with bytes 18 to 42
        // left zero.
        val bytes = ByteArray(44 + pib.length)
        bytes[0] = 0xF8.toByte() // the Base64 text then starts with '+'
        "0000000000000123".toByteArray().copyInto(bytes, 1)
        bytes[17] = 1
        bytes[43] = count.toByte()
        pib.toByteArray().copyInto(bytes, 44)
        return "https://example.invalid/v?vl=" + Base64.getEncoder().encodeToString(bytes)
    }

    @Test
    fun launchShowsBothButtonsAndTheAppTitle() {
        assertTrue(texts().keys.containsAll(listOf("Очитај код!", "Измена подешавања")))
        assertEquals("QRCodeECO2", activity.title)
    }

    @Test
    fun settingsButtonClosesTheApp() {
        tap("Измена подешавања")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scanUploadsTheDecodedFile() {
        server.enqueue(MockResponse(body = "stored"))
        val code = link(9, "123456789")
        assertTrue(scan(code)!!.startsWith("Uspešno učitano: "))
        val request = server.takeRequest(5, SECONDS)!!
        assertEquals("/sync/upload.php", request.url.encodedPath)
        val body = request.body!!.utf8()
        assertTrue(body.contains("name=\"upfile\"; filename=\"0000000000000123-1.txt\""))
        // The file content is the scanned text with each '+' written as %2B.
        assertTrue(body.contains("\r\n\r\n" + code.replace("+", "%2B") + "\r\n"))
        assertTrue(body.contains("name=\"PIB\"") && body.contains("\r\n\r\n6688/123456789\r\n"))
    }

    @Test
    fun pibReadsAtMostTwentyBytesWithoutLeadingNuls() {
        server.enqueue(MockResponse())
        // The count 25 is over 20, so 20 bytes are read: the two NULs are dropped and the 18
        // digits kept, leaving XY out.
        scan(link(25, "\u0000\u0000123456789012345678XY"))
        assertTrue(server.takeRequest(5, SECONDS)!!.body!!.utf8().contains("\r\n\r\n6688/123456789012345678\r\n"))
    }

    @Test
    fun emptyScanSendsNothing() {
        // Empty text gives no Toast within 500 ms and no request.
        assertNull(scan("", 500))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun scannerFailureOrUnreadableCodeShowsScanFailed() {
        assertEquals("Scan failed: No code in view", scan(null))
        assertTrue(scan("https://example.invalid/v?vl=AAAA")!!.startsWith("Scan failed: "))
    }

    @Test
    fun unreachableServerShowsTheFailure() {
        // With the server closed, the upload cannot connect.
        server.close()
        assertTrue(scan(link(9, "123456789"))!!.startsWith("Neuspešno učitavanje: "))
    }

    @Test
    fun httpErrorShowsTheFailure() {
        server.enqueue(MockResponse(code = 500))
        // The Toast carries the HTTP status code and message.
        assertEquals("Neuspešno učitavanje: HTTP 500 Server Error", scan(link(9, "123456789")))
    }
}
