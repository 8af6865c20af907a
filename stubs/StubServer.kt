/*
 * STAND-IN, not part of the app: the school's fee site and the hosted relay, which can't be had
 * here, as one small local server written from Api's, Seal's and SmsService's calls. The site
 * listens on --port and the relay on the port after it (each on 127.0.0.1). Standard input queues
 * texts ("wifi TO MESSAGE", "relay TO MESSAGE") and turns the site off and on ("site off",
 * "site on") while the relay goes on answering. Every outcome the phone reports is printed.
 */
package com.belmezo.feessms.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    port: Int = 0,
    val code: String = "123456",
    val school: String = "St. Mary's College",
    val color: String = "#B31212",
    val from: String? = null,
    val offerCode: Long = 0,
    val offerName: String = "",
    val logo: File = File("stubs/logo.png"),
) {
    class Text(val id: Long, val to: String, val message: String)
    /** One outcome the phone posted; [blob] is the relay's sealed answer as it came in. */
    class Outcome(val id: Long, val ok: Boolean, val detail: String, val blob: String? = null)

    private var site: HttpServer? = null
    private val relay = HttpServer.create(InetSocketAddress("127.0.0.1", if (port == 0) 0 else port + 1), 0)
    private var sitePort = port
    private var nextId = 1L
    private val tokens = mutableSetOf<String>()
    private val installs = mutableSetOf<String>()
    private val wifi = linkedMapOf<Long, Text>()
    private val relayed = linkedMapOf<Long, Text>()
    private val lock = Any()   // guards the state above; the servers' start and stop don't take it
    val outcomes = java.util.Collections.synchronizedList(mutableListOf<Outcome>())

    private val key: ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(code.toCharArray(), "acme-ledger-pair".toByteArray(), 200_000, 256)).encoded

    val siteUrl get() = "http://127.0.0.1:$sitePort"
    val relayUrl get() = "http://127.0.0.1:${relay.address.port}"

    init {
        relay.createContext("/v1/relay/claim") { x -> answer(x) { relayClaim(x) } }
        relay.createContext("/v1/relay/next") { x -> answer(x) { relayNext(x) } }
        relay.createContext("/v1/relay/report") { x -> answer(x) { relayReport(x) } }
        relay.start()
        siteOn()
    }

    /** The site starts answering on its port. */
    @Synchronized fun siteOn() {
        if (site != null) return
        site = HttpServer.create(InetSocketAddress("127.0.0.1", sitePort), 0).apply {
            createContext("/api/gw/pair") { x -> answer(x) { pair(x) } }
            createContext("/api/gw/brand") { x -> answer(x) { authorize(x); brand() } }
            createContext("/api/gw/next") { x -> answer(x) { authorize(x); next(x) } }
            createContext("/api/gw/report") { x -> answer(x) { authorize(x); report(x) } }
            createContext("/logo.png") { x -> x.sendResponseHeaders(200, 0); x.responseBody.use { it.write(logo.readBytes()) } }
            start()
        }
        sitePort = site!!.address.port
    }

    /** The site stops answering: connections to its port are refused. */
    @Synchronized fun siteOff() { site?.stop(0); site = null }

    fun stop() { siteOff(); relay.stop(0) }

    /** Queue a text for the phone over the school Wi-Fi ("wifi") or the relay ("relay"). */
    fun queue(route: String, to: String, message: String): Long = synchronized(lock) {
        val t = Text(nextId++, to, message)
        (if (route == "relay") relayed else wifi)[t.id] = t
        t.id
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun answer(x: HttpExchange, work: () -> JSONObject) {
        val (status, body) = try {
            synchronized(lock) { 200 to work() }
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun form(x: HttpExchange): Map<String, String> =
        x.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun json(x: HttpExchange) = JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8))

    private fun authorize(x: HttpExchange) {
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer !in tokens) throw Refused(401, "This phone is not paired with the site any more.")
    }

    private fun pair(x: HttpExchange): JSONObject {
        val f = form(x)
        if (f["code"] != code) throw Refused(403, "That pairing code is wrong or has expired.")
        val token = UUID.randomUUID().toString()
        tokens += token
        println("site: paired ${f["device"]}")
        return JSONObject().put("token", token).put("school", school).also { if (from != null) it.put("from", from) }
    }

    private fun brand() = JSONObject().put("color", color).put("logo", if (logo.exists()) 1 else 0)

    private fun next(x: HttpExchange): JSONObject {
        val limit = Regex("limit=(\\d+)").find(x.requestURI.query ?: "")?.groupValues?.get(1)?.toInt() ?: 10
        val out = JSONArray()
        wifi.values.take(limit).forEach { out.put(JSONObject().put("id", it.id).put("to", it.to).put("message", it.message)) }
        val r = JSONObject().put("school", school).put("brand", brand()).put("messages", out)
            .put("waiting", maxOf(0, wifi.size - limit))
        if (offerCode > 0) r.put("app", JSONObject().put("versionCode", offerCode).put("versionName", offerName))
        if (from != null) r.put("from", from)
        return r
    }

    private fun report(x: HttpExchange): JSONObject {
        val f = form(x)
        val id = f.getValue("id").toLong()
        wifi.remove(id)
        done(Outcome(id, f["ok"] == "1", f["detail"] ?: ""), "wifi")
        return JSONObject().put("ok", true)
    }

    private fun done(o: Outcome, route: String) {
        outcomes += o
        println("$route report: id=${o.id} ${if (o.ok) "sent" else "FAILED"}: ${o.detail}")
    }

    private fun relayClaim(x: HttpExchange): JSONObject {
        val lookup = MessageDigest.getInstance("SHA-256").digest("lookup:$code".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val body = json(x)
        if (body.optString("lookup") != lookup) throw Refused(404, "The relay knows no such pairing.")
        val install = UUID.randomUUID().toString()
        installs += install
        println("relay: claimed by ${body.optString("device")}")
        return JSONObject().put("url", relayUrl).put("install", install)
    }

    private fun relayAuthorize(x: HttpExchange) {
        authorize(x)
        if (x.requestHeaders.getFirst("X-Install-Id") !in installs) throw Refused(403, "Unknown install.")
    }

    private fun relayNext(x: HttpExchange): JSONObject {
        relayAuthorize(x)
        val items = JSONArray()
        relayed.values.take(10).forEach {
            items.put(JSONObject().put("id", it.id).put("blob", seal(it.id, JSONObject().put("to", it.to).put("message", it.message))))
        }
        return JSONObject().put("items", items).put("waiting", maxOf(0, relayed.size - 10))
    }

    private fun relayReport(x: HttpExchange): JSONObject {
        relayAuthorize(x)
        val body = json(x)
        val id = body.getLong("id")
        val blob = body.getString("blob")
        relayed.remove(id)
        val o = try { open(id, blob) } catch (e: Exception) { null }
        done(Outcome(id, o?.optBoolean("ok") ?: false, o?.optString("detail") ?: "(an answer the relay key can't open)", blob), "relay")
        return JSONObject().put("ok", true)
    }

    // AES-256-GCM under the key PBKDF2 derives from the pairing code, the decimal id as AAD;
    // [12-byte nonce][ciphertext + tag] in URL-safe unpadded base64.
    private fun cipher(mode: Int, iv: ByteArray, id: Long) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        updateAAD(id.toString().toByteArray())
    }

    private fun seal(id: Long, o: JSONObject): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv, id).doFinal(o.toString().toByteArray()))
    }

    private fun open(id: Long, blob: String): JSONObject {
        val raw = Base64.getUrlDecoder().decode(blob)
        return JSONObject(String(cipher(Cipher.DECRYPT_MODE, raw.copyOfRange(0, 12), id).doFinal(raw, 12, raw.size - 12)))
    }
}

/** Options: --port N --code C --school S --color #RRGGBB --from NUMBER --offer CODE:NAME */
fun main(args: Array<String>) {
    val o = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val offer = o["offer"]?.split(":", limit = 2)
    val s = StubServer(
        o["port"]?.toInt() ?: 8080, o["code"] ?: "123456", o["school"] ?: "St. Mary's College",
        o["color"] ?: "#B31212", o["from"], offer?.get(0)?.toLong() ?: 0, offer?.getOrElse(1) { "" } ?: "",
    )
    println("site: ${s.siteUrl}  relay: ${s.relayUrl}  pairing code: ${s.code}")
    println("type: wifi TO MESSAGE | relay TO MESSAGE | site off | site on")
    generateSequence(::readLine).forEach { line ->
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        when {
            w.size == 3 && (w[0] == "wifi" || w[0] == "relay") -> println("queued ${w[0]} text ${s.queue(w[0], w[1], w[2])}")
            line.trim() == "site off" -> { s.siteOff(); println("the site stopped answering") }
            line.trim() == "site on" -> { s.siteOn(); println("the site answers again") }
            line.isNotBlank() -> println("?")
        }
    }
}
