package com.belmezo.feessms

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * HTTP client for the site's gateway endpoints and the hosted relay.
 * Plain JDK networking, no extra dependencies. A private LAN address over
 * plain http gets a shorter connect timeout.
 */
object Api {
    /** Address of the hosted relay; the system property feessms.relay points it elsewhere. */
    val RELAY: String get() = System.getProperty("feessms.relay", "https://relay.acme-ledger.example")

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun isLocal(url: String) = Regex(
        "^http://(10\\." + "|192\\.168\\." + "|172\\.(1[6-9]|2\\d|3[01])\\.)"
    ).containsMatchIn(url)

    private fun request(
        method: String,
        url: String,
        token: String?,
        form: Map<String, String>? = null,
        json: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = if (isLocal(url)) 5000 else 15000
                readTimeout = 20000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                for ((k, v) in headers) setRequestProperty(k, v)
                if (form != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.use {
                        it.write(
                            form.entries.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
                                .toByteArray()
                        )
                    }
                } else if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(json.toString().toByteArray()) }
                }
            }
            val code = c.responseCode
            val body = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            val data = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            if (code in 300..399) throw ApiError(code, "The site address looks wrong (it redirected). Check it.")
            if (code >= 400) throw ApiError(code, data.optString("error", "The site answered with error $code"))
            // A 200 that is not our JSON (a portal page, a proxy login wall)
            // would otherwise pass for "connected" and then fail opaquely
            // later. Reject it here with a clear message.
            if (!body.trimStart().startsWith("{"))
                throw ApiError(code, "That address is not an Acme Ledger site.")
            return data
        } finally {
            c.disconnect()
        }
    }

    /** Raw binary GET, bearer-free (the public logo endpoint). */
    fun download(url: String): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 20000
        }
        return try {
            if (c.responseCode != 200) throw ApiError(c.responseCode, "Download failed (${c.responseCode})")
            c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    /** Exchange a pairing code with the site. */
    fun pair(base: String, code: String, device: String) =
        request("POST", "$base/api/gw/pair", null, mapOf("code" to code, "device" to device))

    /** Fetch the site's brand settings. */
    fun brand(base: String, token: String) = request("GET", "$base/api/gw/brand", token)

    fun next(base: String, token: String) = request("GET", "$base/api/gw/next?limit=10", token)

    fun report(base: String, token: String, id: Long, ok: Boolean, detail: String) =
        request("POST", "$base/api/gw/report", token, mapOf("id" to id.toString(), "ok" to if (ok) "1" else "0", "detail" to detail))

    // --- hosted relay + client-sealed envelopes ----------

    /** Redeem a pairing lookup for a hosted-relay device credential. Bearer-free;
     *  the caller sends a hashed lookup, not the code itself. */
    fun relayClaim(lookup: String, device: String) =
        request("POST", "$RELAY/v1/relay/claim", null, null,
            JSONObject().put("lookup", lookup).put("device", device))

    /** Pull the next sealed jobs (opaque blobs). */
    fun relayNext(url: String, install: String, token: String) =
        request("GET", "$url/v1/relay/next", token, null, null, mapOf("X-Install-Id" to install))

    /** Post one job's sealed result back to the relay. */
    fun relayReport(url: String, install: String, token: String, id: Long, blob: String) =
        request("POST", "$url/v1/relay/report", token, null,
            JSONObject().put("id", id).put("blob", blob), mapOf("X-Install-Id" to install))
}
