package com.belmezo.feessms

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.ImageView
import com.belmezo.feessms.stubs.Radio
import com.belmezo.feessms.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = StubServer(offerCode = 99, offerName = "2.0")
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    @After fun end() = stub.stop()

    @Test fun pairWithEmptyFieldsSaysWhatIsMissing() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.press("Pair")
        assertTrue(a.screenText().contains("Type the site's address and the pairing code."))
    }

    @Test fun pairWithWrongCodeShowsTheSitesMessage() {
        val a = pairWith(stub, "000000")
        assertTrue(a.screenText().contains("That pairing code is wrong"))
        assertNull(store.token)
    }

    @Test fun pairingKeepsTheSiteTheBrandAndTheRelay() {
        val a = pairWith(stub)
        assertTrue(a.screenText().contains(stub.school))
        assertEquals(stub.siteUrl, store.base)
        assertEquals(stub.school, store.school)
        assertEquals("#B31212", store.brandColor)
        assertEquals(stub.relayUrl, store.relayUrl)
        assertEquals(Seal.pairKey(stub.code), store.relayKey)
        assertTrue(store.hasRelay)
        assertTrue(a.all().any { it is ImageView && it.drawable != null })
        val pair = a.all().filterIsInstance<Button>().first { it.text == "Start" }
        assertEquals(Brand.accent(store), (pair.background as ColorDrawable).color)
        assertEquals(Brand.onAccent(Brand.accent(store)), pair.currentTextColor)
    }

    @Test fun statusShowsCountsErrorsAndTheOfferedBuild() {
        pairWith(stub)
        store.count(true); store.count(false); store.waiting = 4
        store.lastError = "No network"; store.offeredCode = 99; store.offeredName = "2.0"
        val text = Robolectric.buildActivity(MainActivity::class.java).setup().get().screenText()
        for (line in listOf("Sent today: 1 · failed: 1", "Waiting: 4", "Last poll: never", "Last error: No network",
                "A newer app is offered: 2.0", "The gateway is stopped."))
            assertTrue(line, text.contains(line))
    }

    @Test fun startAsksForPermissionsAndStartsTheGatewayStopStopsIt() {
        val a = pairWith(stub)
        a.press("Start")
        assertTrue(store.wanted)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        a.press("Stop")
        assertFalse(store.wanted)
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Opened again while wanted and not running: the gateway starts again.
        store.wanted = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun tappingASimMakesItTheSchoolsSim() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Radio().sims("0:MTN UG:641:10", "1:Airtel:641:01")
        val a = pairWith(stub)
        a.press("○ SIM 2 · Airtel")
        assertEquals(2, store.fromSubId)
        assertTrue(a.screenText().contains("● SIM 2 · Airtel"))
    }

    @Test fun unpairForgetsTheSiteAndTheRelayAndShowsTheForm() {
        val a = pairWith(stub)
        a.press("Unpair")
        assertNull(store.token)
        assertFalse(store.hasRelay)
        assertNull(Brand.logo(app))
        assertTrue(a.all().any { it is Button && it.text == "Pair" })
    }
}
