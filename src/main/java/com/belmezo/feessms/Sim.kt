package com.belmezo.feessms

/** One SIM card in the phone. */
data class Sim(val subId: Int, val slot: Int, val carrier: String, val net: String?, val number: String = "") {
    /** Display label, e.g. "SIM 1 · Airtel". */
    val label: String get() = "SIM ${slot + 1} · ${net ?: carrier}"
}
