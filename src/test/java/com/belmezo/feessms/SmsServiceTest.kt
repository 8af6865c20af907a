package com.belmezo.feessms

import android.Manifest
import android.app.NotificationManager
import com.belmezo.feessms.stubs.Radio
import com.belmezo.feessms.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private val stub = StubServer()
    private val radio = Radio(failing = setOf("0702000002"))
    private val app = radio.app
    private val store = Store(app)
    private var svc: ServiceController<SmsService>? = null

    /** Pair through the form, give the phone an MTN and an Airtel SIM, then [before], and press Start. */
    private fun start(before: () -> Unit = {}) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        radio.sims("0:MTN UG:641:10", "1:Airtel:641:01")
        val a = pairWith(stub)
        before()
        a.press("Start")
        svc = radio.startService()
    }

    @After fun end() { svc?.destroy(); stub.stop() }

    private fun outcome(id: Long) = stub.outcomes.first { it.id == id }

    @Test fun wifiTextsAreSentByNetworkAndEachOutcomeReported() {
        val ok = stub.queue("wifi", "0772000001", "Fees due")
        val bad = stub.queue("wifi", "0702000002", "Fees due")
        stub.queue("wifi", "+256 752 000 003", "Fees due")
        start()
        assertTrue(radio.run(20_000) { stub.outcomes.size == 3 })
        assertEquals(listOf(1, 2, 2), radio.sent.map { it.subId })
        assertTrue(outcome(ok).ok)
        assertEquals("Sent from the school phone (SIM 1 · MTN)", outcome(ok).detail)
        assertFalse(outcome(bad).ok)
        assertEquals("No network signal (SIM 2 · Airtel)", outcome(bad).detail)
        assertEquals("wifi", store.route)
    }

    @Test fun aTextAlreadySentIsReportedButNotSentAgain() {
        val id = stub.queue("wifi", "0772000001", "Fees due")
        store.markSent(id)
        start()
        assertTrue(radio.run(20_000) { stub.outcomes.isNotEmpty() })
        assertTrue(outcome(id).ok)
        assertTrue(radio.sent.isEmpty())
    }

    @Test fun aReportThatCouldNotBePostedIsPostedOnTheNextPass() {
        val id = stub.queue("wifi", "0772000001", "Fees due")
        start()
        while (store.lastPoll == 0L) Thread.sleep(20)
        stub.siteOff()
        assertTrue(radio.run(20_000) { store.unreported.isNotEmpty() })
        stub.siteOn()
        assertTrue(radio.run(20_000) { store.unreported.isEmpty() })
        assertTrue(outcome(id).ok)
        assertEquals(1, radio.sent.size)
    }

    @Test fun a401StopsTheGatewayAndClearsWanted() {
        start()
        svc!!.destroy()
        store.token = "revoked"
        SmsService.start(app)
        svc = radio.startService()
        assertTrue(radio.run(20_000) { !SmsService.running })
        assertFalse(store.wanted)
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
    }

    @Test fun theRelayTakesOverWhenTheSiteDoesNotAnswer() {
        start { stub.siteOff() }
        val id = stub.queue("relay", "0772000001", "Fees due")
        assertTrue(radio.run(20_000) { stub.outcomes.isNotEmpty() })
        assertEquals("0772000001", radio.sent.single().to)
        assertEquals("Fees due", radio.sent.single().message)
        assertTrue(outcome(id).ok)
        assertEquals("Sent from the school phone (SIM 1 · MTN)", outcome(id).detail)
        assertEquals("internet", store.route)
        assertEquals("", store.lastError)
    }

    @Test fun aBlobThatCannotBeOpenedIsReportedFailed() {
        start { store.relayKey = Seal.pairKey("another code"); stub.siteOff() }
        val id = stub.queue("relay", "0772000001", "Fees due")
        assertTrue(radio.run(20_000) { stub.outcomes.isNotEmpty() })
        val answer = Seal.open(store.relayKey, id, outcome(id).blob!!)
        assertFalse(answer.getBoolean("ok"))
        assertEquals("Could not unlock this text. Pair the phone again.", answer.getString("detail"))
        assertTrue(radio.sent.isEmpty())
    }

    @Test fun theNotificationCountsTodayAndOpensTheApp() {
        stub.queue("wifi", "0772000001", "Fees due")
        stub.queue("wifi", "0702000002", "Fees due")
        start()
        assertTrue(radio.run(20_000) { stub.outcomes.size == 2 })
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Sent today: 1 · failed: 1", shadowOf(n).contentText)
        assertEquals("Sending texts for ${stub.school}", shadowOf(n).contentTitle)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
