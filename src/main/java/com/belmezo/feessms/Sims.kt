/*
 * Reads the phone's active SIM subscriptions into Sim values and chooses which SIM should send a
 * text. list builds each Sim from a subscription's carrier name, the network netOf finds for it
 * and the own number numberOf reads, and it does this only when READ_PHONE_STATE is granted. key
 * and pretty reduce Ugandan numbers to their last nine digits, so numbers typed in different
 * formats compare equal. schoolSim and pick both take the list that list returns: schoolSim finds
 * the school's sending SIM, and pick finds the SIM that suits a recipient's network through
 * networkOf.
 */
package com.belmezo.feessms

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

object Sims {

    /** Map a carrier to its network. Uganda MCC=641. */
    private fun netOf(mcc: String?, mnc: String?, carrier: String): String? {
        // The SIM's MCC/MNC codes are checked first, and the carrier-name match below runs only
        // when those codes are absent or unrecognised.
        if (mcc == "641" && mnc == "10") return "MTN"
        if (mcc == "641" && (mnc == "01" || mnc == "22")) return "Airtel"
        // The match is a case-insensitive substring search, so a name such as "airtel UG" still
        // counts; a null result makes the Sim label fall back to the carrier name.
        if (carrier.contains("MTN", true)) return "MTN"
        if (carrier.contains("Airtel", true)) return "Airtel"
        return null
    }

    /** The last nine digits identify a Ugandan mobile number in every format the
     *  school might have typed: 0771234567, 256771234567, +256 771 234 567, 771234567. */
    fun key(number: String): String =
        number.filter(Char::isDigit).takeLast(9)

    /** Ugandan mobile number as parents expect to read it: 0776 123 456. */
    fun pretty(number: String): String {
        // For example, "+256 771 234 567" keys to "771234567" and prints as "0771 234 567"; input
        // with fewer than nine digits is returned as typed.
        val k = key(number)
        if (k.length != 9) return number
        return "0${k.take(3)} ${k.drop(3).take(3)} ${k.drop(6)}"
    }

    /** The SIM's own phone number, when READ_PHONE_NUMBERS was granted and the
     *  carrier provisions it. Empty when unknown. */
    @SuppressLint("HardwareIds", "MissingPermission")
    private fun numberOf(c: Context, sm: SubscriptionManager, i: SubscriptionInfo): String {
        return try {
            // getPhoneNumber is called only on API 33+ with the permission granted; otherwise the
            // older SubscriptionInfo.number is used, and any exception yields "".
            val ok = c.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) ==
                PackageManager.PERMISSION_GRANTED
            val n = when {
                Build.VERSION.SDK_INT >= 33 && ok -> sm.getPhoneNumber(i.subscriptionId)
                else -> i.number
            }
            n ?: ""
        } catch (e: Exception) { "" }
    }

    /** Every active SIM, lowest slot first. Needs READ_PHONE_STATE. */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun list(c: Context): List<Sim> {
        if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return emptyList()
        // A missing permission or service gives an empty list rather than an exception, so callers
        // just see no SIMs.
        val sm = c.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val active = sm.activeSubscriptionInfoList ?: emptyList()
        return active.map { i ->
            val carrier = i.carrierName?.toString()?.takeIf { it.isNotBlank() }
                ?: i.displayName?.toString() ?: "SIM"
            Sim(i.subscriptionId, i.simSlotIndex, carrier,
                netOf(i.mccString, i.mncString, carrier), numberOf(c, sm, i))
        }.sortedBy { it.slot }
    }

    /** Network of a phone number from its Uganda prefix: MTN 076/077/078/031/039,
     *  Airtel 070/074/075/020. Returns null when the prefix is unknown. */
    fun networkOf(number: String): String? {
        // The first two of the last nine digits decide, so "+256771234567" and "0771234567"
        // give "77" (MTN) and "756123456" gives "75" (Airtel).
        val n = key(number).take(2)
        return when (n) {
            "70", "74", "75" -> "Airtel"
            "76", "77", "78", "31", "39" -> "MTN"
            "20" -> "Airtel"
            else -> null
        }
    }

    /** The SIM that sends for a school. Priority: the SIM whose own number
     *  matches [from] (keyed match survives any formatting), then the SIM the
     *  school picked, then the only SIM. Null when none of these applies. */
    fun schoolSim(sims: List<Sim>, from: String, chosenSubId: Int): Sim? {
        if (sims.isEmpty()) return null
        // Keys are compared, so "0771234567" matches "+256771234567"; SIMs whose own number is
        // unknown are skipped.
        if (from.isNotBlank()) sims.firstOrNull { it.number.isNotBlank() && key(it.number) == key(from) }
            ?.let { return it }
        // A chosenSubId of -1 (Store's "unknown") matches no active subscription, so the search
        // falls through to the single-SIM case.
        sims.firstOrNull { it.subId == chosenSubId }?.let { return it }
        if (sims.size == 1) return sims.first()
        return null
    }

    /** Pick the SIM most likely to reach [number]. If the recipient's network
     *  matches a SIM, use it. Otherwise fall back to MTN if present, then to
     *  the first. */
    fun pick(sims: List<Sim>, number: String): Sim? {
        if (sims.isEmpty()) return null
        val target = networkOf(number)
        // An unknown prefix leaves target null, which makes this match nothing and hands the
        // choice to the MTN rule; with no MTN SIM, the lowest slot wins because list sorts by
        // slot.
        sims.firstOrNull { target != null && it.net == target }?.let { return it }
        sims.firstOrNull { it.net == "MTN" }?.let { return it }
        return sims.first()
    }
}
