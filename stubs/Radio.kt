/*
 * STAND-IN, not part of the app: the phone's SIMs and radio under Robolectric, which neither
 * starts services nor sends texts. It gives the phone its SIMs, builds SmsService from the intent
 * that SmsService.start sent, and answers each text's sent-result as a radio would: RESULT_OK, or
 * RESULT_ERROR_NO_SERVICE for the numbers it is told to fail. Used by the launcher and the tests.
 */
package com.belmezo.feessms.stubs

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.belmezo.feessms.SmsService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class Radio(val failing: Set<String> = emptySet()) {
    /** One text as it left the phone: which subscription sent it, to whom, and what. */
    class Sent(val subId: Int, val to: String, val message: String)

    val app: Application = RuntimeEnvironment.getApplication()
    val sent = mutableListOf<Sent>()
    private var subIds = listOf<Int>()

    /** Give the phone its SIMs: "slot:carrier:mcc:mnc:own number", the subscription id is slot + 1. */
    fun sims(vararg specs: String) {
        val sm = app.getSystemService(SubscriptionManager::class.java)
        val infos = specs.map { spec ->
            val f = spec.split(":") + List(5) { "" }
            val slot = f[0].toInt()
            if (f[4].isNotBlank()) shadowOf(sm).setPhoneNumber(slot + 1, f[4])
            SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName(f[1])
                .setMcc(f[2]).setMnc(f[3]).setNumber(f[4]).buildSubscriptionInfo()
        }
        shadowOf(sm).setActiveSubscriptionInfoList(infos)
        subIds = infos.map(SubscriptionInfo::getSubscriptionId)
    }

    /** Build and start SmsService from the intent that SmsService.start left, as Android does. */
    fun startService(): ServiceController<SmsService> =
        Robolectric.buildService(SmsService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /** Idle the main looper and answer sent texts until [done] holds or [ms] pass; returns [done]. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        val base = app.getSystemService(SmsManager::class.java)
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            for ((subId, mgr) in listOf(-1 to base) + subIds.map { it to base.createForSubscriptionId(it) }) {
                val s = shadowOf(mgr)
                s.lastSentTextMessageParams?.let { p ->
                    s.clearLastSentTextMessageParams()
                    answer(Sent(subId, p.destinationAddress, p.text), listOf(p.sentIntent))
                }
                s.lastSentMultipartTextMessageParams?.let { p ->
                    s.clearLastSentMultipartTextMessageParams()
                    answer(Sent(subId, p.destinationAddress, p.parts.joinToString("")), p.sentIntents)
                }
            }
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    private fun answer(text: Sent, intents: List<PendingIntent>) {
        sent += text
        val result = if (text.to in failing) SmsManager.RESULT_ERROR_NO_SERVICE else Activity.RESULT_OK
        println("radio: SIM ${if (text.subId > 0) text.subId else "default"} -> ${text.to}: ${text.message}" +
            if (result == Activity.RESULT_OK) "" else " (no service)")
        // PendingIntent.send would lose the result code: an ordered broadcast carries it.
        for (pi in intents) app.sendOrderedBroadcast(shadowOf(pi).savedIntent, null, null, null, result, null, null)
    }
}
