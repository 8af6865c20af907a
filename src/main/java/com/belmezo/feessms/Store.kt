/*
 * Keeps the app's settings and sending state in one private SharedPreferences file. Each property
 * reads its key on every get and writes through apply() on every set, so nothing is cached in the
 * object. noteOffer and noteRelay copy fields out of server JSON into plain values. Sent-message
 * ids are kept as one comma-joined string for duplicate checks, and the daily sent/failed counters
 * are tied to a stored day string. forget clears the onboarding state but keeps "base", the
 * offered build, the sent ids and the daily counters.
 */
package com.belmezo.feessms

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class Store(c: Context) {
    /**
     * Every Store reads and writes the same "feessms" file whatever context built it, so separate
     * instances share one state.
     */
    private val p = c.applicationContext.getSharedPreferences("feessms", Context.MODE_PRIVATE)

    /**
     * The !! holds because a non-null default is passed to getString; the same pattern applies to
     * every String property here.
     */
    var base: String get() = p.getString("base", "")!!; set(v) = p.edit().putString("base", v).apply()

    /** School token. */
    var token: String?
        get() = p.getString("token", null); set(v) = p.edit().putString("token", v).apply()

    var school: String get() = p.getString("school", "")!!; set(v) = p.edit().putString("school", v).apply()

    /** Whether the gateway should run on this phone. Defaults to off. */
    var wanted: Boolean get() = p.getBoolean("wanted", false); set(v) = p.edit().putBoolean("wanted", v).apply()

    /** The school's brand hex ("#b31212") and the logo's version. */
    var brandColor: String get() = p.getString("brandColor", "")!!; set(v) = p.edit().putString("brandColor", v).apply()
    var logoVer: Long get() = p.getLong("logoVer", 0); set(v) = p.edit().putLong("logoVer", v).apply()

    /** The newest app build the platform has offered this install. */
    var offeredCode: Long get() = p.getLong("offeredCode", 0); set(v) = p.edit().putLong("offeredCode", v).apply()
    var offeredName: String get() = p.getString("offeredName", "")!!; set(v) = p.edit().putString("offeredName", v).apply()

    fun noteOffer(app: JSONObject?) {
        if (app == null) return
        // Missing fields become 0 and "", overwriting any earlier offer, while a null object
        // leaves the previous offer as it was.
        offeredCode = app.optLong("versionCode", 0)
        offeredName = app.optString("versionName", "")
    }

    /** The handset's own number. Empty when unknown. */
    var fromNumber: String get() = p.getString("fromNumber", "")!!; set(v) = p.edit().putString("fromNumber", v).apply()

    /** The SIM that owns [fromNumber]. -1 when unknown. */
    var fromSubId: Int get() = p.getInt("fromSubId", -1); set(v) = p.edit().putInt("fromSubId", v).apply()

    /** The relay's URL, its install id, and the per-install key. The relay is
     *  only available when all three are set. */
    var relayUrl: String get() = p.getString("relayUrl", "")!!; set(v) = p.edit().putString("relayUrl", v).apply()
    var relayInstall: String get() = p.getString("relayInstall", "")!!; set(v) = p.edit().putString("relayInstall", v).apply()
    var relayKey: String get() = p.getString("relayKey", "")!!; set(v) = p.edit().putString("relayKey", v).apply()
    val hasRelay get() = relayUrl.isNotBlank() && relayInstall.isNotBlank() && relayKey.isNotBlank()

    /** Store the relay details; a null object blanks all three. */
    fun noteRelay(r: JSONObject?) {
        // All three keys are written even when r is null, so a missing relay object blanks them
        // and hasRelay turns false.
        relayUrl = r?.optString("url", "") ?: ""
        relayInstall = r?.optString("install", "") ?: ""
        relayKey = r?.optString("key", "") ?: ""
    }

    /** How the last poll reached the queue, "wifi" or "internet", or "" until first measured. */
    var route: String get() = p.getString("route", "")!!; set(v) = p.edit().putString("route", v).apply()

    /** IDs of messages already sent; the last 400 plus the newest are kept. */
    fun alreadySent(id: Long): Boolean =
        p.getString("sentIds", "")!!.split(",").contains(id.toString())
    fun markSent(id: Long) {
        // The blank piece left by splitting "" is dropped and the list is trimmed to its newest
        // 400 ids before the new id is appended, so at most 401 are stored; an id that is already
        // present is appended again.
        val ids = p.getString("sentIds", "")!!.split(",").filter { it.isNotBlank() }.takeLast(400) + id.toString()
        p.edit().putString("sentIds", ids.joinToString(",")).apply()
    }

    var lastPoll: Long get() = p.getLong("lastPoll", 0); set(v) = p.edit().putLong("lastPoll", v).apply()
    var lastError: String get() = p.getString("lastError", "")!!; set(v) = p.edit().putString("lastError", v).apply()
    var waiting: Int get() = p.getInt("waiting", 0); set(v) = p.edit().putInt("waiting", v).apply()
    /** Entries not yet reported to the server. */
    var unreported: Set<String>
        get() = p.getStringSet("unreported", emptySet())!!.toSet()
        set(v) = p.edit().putStringSet("unreported", v).apply()

    /** Relay entries not yet reported. */
    var unreportedRelay: Set<String>
        get() = p.getStringSet("unreportedRelay", emptySet())!!.toSet()
        set(v) = p.edit().putStringSet("unreportedRelay", v).apply()

    // Sent counters, reset daily.
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * A stored day other than today reads as zero, so the counts reset at midnight without any
     * write.
     */
    val sentToday get() = if (p.getString("day", "") == today()) p.getInt("sent", 0) else 0
    val failedToday get() = if (p.getString("day", "") == today()) p.getInt("failed", 0) else 0
    fun count(ok: Boolean) {
        val e = p.edit()
        // On a new day the reset is only staged in e, and p still holds the old day, so the two
        // reads below return 0.
        if (p.getString("day", "") != today()) e.putString("day", today()).putInt("sent", 0).putInt("failed", 0)
        // For example, on the first failure of a new day the stored day differs and f is 0, so one
        // apply writes day=today, sent=0 and failed=1.
        val s = if (p.getString("day", "") == today()) p.getInt("sent", 0) else 0
        val f = if (p.getString("day", "") == today()) p.getInt("failed", 0) else 0
        if (ok) e.putInt("sent", s + 1) else e.putInt("failed", f + 1)
        e.apply()
    }

    /** Clears the credentials, the school's setup and the phone numbers so
     *  onboarding starts over. */
    fun forget() {
        // "wanted" is set to false rather than removed, which matches its getter's default.
        p.edit()
            .remove("token").remove("school").putBoolean("wanted", false)
            .remove("brandColor").remove("logoVer")
            .remove("fromNumber").remove("fromSubId")
            .remove("relayUrl").remove("relayInstall").remove("relayKey")
            .remove("route").remove("unreportedRelay")
            .remove("lastPoll").remove("lastError").remove("waiting").remove("unreported")
            .apply()
    }
}
