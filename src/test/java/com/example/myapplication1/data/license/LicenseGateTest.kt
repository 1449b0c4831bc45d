/*
 * Drives LicenseGate against the StandIn server and a local HttpServer, reading each outcome from
 * LicenseGate.state once it leaves Checking. settled waits up to 10 s for that. restore puts
 * serviceUrl back to BuildConfig.PANEL_URL after each test, because the gate object keeps whatever
 * address a test set.
 */
package com.example.myapplication1.data.license

import androidx.test.core.app.ApplicationProvider
import com.example.myapplication1.BuildConfig
import com.example.myapplication1.StandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private fun settled() = runBlocking { withTimeout(10_000) { LicenseGate.state.first { it != LicenseState.Checking } } }

    @After
    fun restore() {
        LicenseGate.serviceUrl = BuildConfig.PANEL_URL
    }

    @Test
    fun standInRefusalBlocksAsUnknown() {
        LicenseGate.serviceUrl = StandIn.start()
        LicenseGate.bind(ApplicationProvider.getApplicationContext())
        assertEquals(LicenseState.Blocked(LockedOut.Unknown), settled())
    }

    @Test
    fun recheckRunsFromCheckingAndNothingListeningIsUnreachable() {
        // A service that holds its refusal until told, so Checking can be seen.
        val answer = CountDownLatch(1)
        val service = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each request blocks on the latch and then answers 403 with no body, so the gate
            // stays in Checking until countDown.
            createContext("/") { answer.await(); it.sendResponseHeaders(403, -1); it.close() }
            start()
        }
        LicenseGate.serviceUrl = "http://127.0.0.1:${service.address.port}"
        LicenseGate.recheck()
        assertEquals(LicenseState.Checking, LicenseGate.state.value)
        answer.countDown()
        // A 403 ends as Blocked Unknown, the same outcome the StandIn server gives.
        assertEquals(LicenseState.Blocked(LockedOut.Unknown), settled())
        service.stop(0)
        // With the server stopped nothing answers on its port, so the recheck ends Unreachable.
        LicenseGate.recheck()
        assertEquals(LicenseState.Blocked(LockedOut.Unreachable), settled())
    }

    @Test
    fun nameOfFindsNoHostWithoutALicence() {
        // With no licence allowed, neither a blank nor a real address resolves to a host name, no
        // hosts are listed and downloads are off.
        assertNull(LicenseGate.nameOf(""))
        assertNull(LicenseGate.nameOf(StandIn.url))
        assertTrue(LicenseGate.hosts.isEmpty())
        assertFalse(LicenseGate.downloadsAllowed)
    }
}
