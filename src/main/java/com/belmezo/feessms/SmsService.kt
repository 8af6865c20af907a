/*
 * Runs a foreground SMS gateway in which one worker thread repeatedly fetches pending texts and
 * sends each one through SmsManager. It asks the school computer first and a paired relay when the
 * computer fails or a relay check falls due, then posts an outcome for each text. The receiver
 * registered in onCreate turns each part's sent-result into a countdown on that message's latch,
 * and send blocks on that latch. Outcomes that cannot be posted are queued in Store and flushed
 * before the next poll on the same route. The notification is rebuilt from Store counters after
 * each step.
 */
package com.belmezo.feessms

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SmsManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The gateway process. It runs in the foreground and sends texts from this phone's SIM.
 *
 * It polls the school computer over the Wi-Fi first. When that cannot be reached and a relay is
 * paired, it asks the relay over the internet instead. While Wi-Fi works the relay is still
 * checked now and then.
 */
class SmsService : Service() {

    companion object {
        private const val NOTE_ID = 1
        private const val CHANNEL = "gateway"
        private const val ACTION_SENT = "com.belmezo.feessms.SENT"
        /**
         * Applied after every handled item on either route, so a batch of 10 texts takes at least
         * 25 s.
         */
        private const val GAP_MS = 2500L      // between sends
        /**
         * Used only when a pass handled nothing and left lastError blank.
         */
        private const val IDLE_MS = 15_000L   // when the queue is empty
        private const val ERROR_MS = 30_000L  // when the last pass ended in an error
        /**
         * Compared against lastRelayCheck, so while Wi-Fi answers the relay is polled at most
         * about once every two minutes.
         */
        private const val RELAY_ON_WIFI_MS = 120_000L  // how often to check the relay while Wi-Fi works

        /** Set while the loop is actually running, so the UI can show the truth. */
        @Volatile var running = false
            private set

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does before anything else.
         */
        fun start(c: Context) = c.startForegroundService(Intent(c, SmsService::class.java))
        fun stop(c: Context) = c.stopService(Intent(c, SmsService::class.java))
    }

    /**
     * One latch per message id while its send is in flight, written by the worker thread and
     * counted down by the receiver on the main thread.
     */
    private val latches = ConcurrentHashMap<Long, CountDownLatch>()
    /**
     * Holds the first non-OK result code reported for a message id, and send consumes it.
     */
    private val errors = ConcurrentHashMap<Long, Int>()   // filled in by the sent callback
    private lateinit var store: Store
    private var worker: Thread? = null
    @Volatile private var stopping = false    // set when the service is being torn down
    private var wake: PowerManager.WakeLock? = null
    /**
     * Starts at 0, so the first pass with a relay paired always checks the relay even when Wi-Fi
     * answers.
     */
    private var lastRelayCheck = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Sending texts", NotificationManager.IMPORTANCE_LOW)
        )
        // On API 33 and later the receiver is not exported, which is why the sent intents are
        // given this app's package.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(sentReceiver, IntentFilter(ACTION_SENT), Context.RECEIVER_NOT_EXPORTED)
        else
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(sentReceiver, IntentFilter(ACTION_SENT))

        val pm = getSystemService(PowerManager::class.java)
        // Not reference counted, so acquiring it on every pass does not stack and the single
        // release in onDestroy frees it.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "feessms:gateway").apply { setReferenceCounted(false) }
    }

    /**
     * Goes to the foreground and starts the worker thread once. Sticky, so Android starts the
     * service again after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = note()
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        else
            startForeground(NOTE_ID, n)

        running = true

        // Repeated start commands, including sticky restarts, reuse the running thread instead of
        // starting a second loop.
        if (worker == null) {
            stopping = false
            worker = Thread({ loop() }, "fees-sms").also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Set before the interrupt so that nap skips sleeping, the loop condition fails, and the
        // finally block does not call stopSelf.
        stopping = true
        running = false
        worker?.interrupt()
        worker = null
        // The exception is swallowed so a receiver that is no longer registered cannot break
        // teardown.
        try { unregisterReceiver(sentReceiver) } catch (_: Exception) {}
        wake?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    private val sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // A missing extra gives -1, which matches no latch.
            val id = i.getLongExtra("id", -1)
            // resultCode is the code SmsManager attached to this part's sent broadcast. With
            // putIfAbsent, a multipart text keeps the first failing part's code.
            if (resultCode != Activity.RESULT_OK) errors.putIfAbsent(id, resultCode)
            // Each part counts down once, so a three-part text completes after three callbacks.
            latches[id]?.countDown()
        }
    }

    private fun note(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val sent     = store.sentToday
        val failed   = store.failedToday
        val failures = if (failed > 0) " · failed: $failed" else ""
        val waiting  = if (store.waiting > 0) " · waiting: ${store.waiting}" else ""

        val text = "Sent today: $sent$failures$waiting"

        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sms)
            .setContentTitle(
                if (store.school.isNotBlank()) "Sending texts for ${store.school}" else "Fees SMS is on"
            )
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private fun refreshNote() {
        getSystemService(NotificationManager::class.java).notify(NOTE_ID, note())
    }

    /** Sleep, unless the service is shutting down. */
    private fun nap(ms: Long) {
        // Checks stopping only before sleeping. An interrupt during the sleep throws
        // InterruptedException, and loop returns on it.
        if (!stopping) Thread.sleep(ms)
    }

    private fun loop() {
        try {
            while (!stopping) {
                try {
                    // A bounded wake lock, re-taken every pass, so it can never be held forever.
                    wake?.acquire(10 * 60 * 1000L)
                    // Without a token the loop returns, and because stopping is still false the
                    // finally block stops the service.
                    val tok = store.token ?: return
                    val base = store.base
                    var wifiAnswered = false
                    var handled = 0
                    try {
                        // Report outcomes that could not be delivered before.
                        flushReports(base, tok)
                        // When flushReports throws, the poll is skipped and the generic catch
                        // below treats it as an unreachable computer.
                        val r = Api.next(base, tok)
                        // Set only after Api.next returns, so any earlier failure leaves it false
                        // and makes the relay the primary route.
                        wifiAnswered = true
                        store.lastPoll = System.currentTimeMillis()
                        store.lastError = ""
                        store.route = "wifi"
                        store.school  = r.optString("school", store.school)
                        Brand.update(this, store, r.optJSONObject("brand"))
                        store.noteOffer(r.optJSONObject("app"))
                        // fromNumber is changed only when the reply carries the key, which may be
                        // an empty string.
                        if (r.has("from")) store.fromNumber = r.optString("from", "")
                        val msgs = r.getJSONArray("messages")
                        store.waiting = r.optInt("waiting", 0)
                        refreshNote()

                        // The SIM list is read once per batch and only when there is something to
                        // send.
                        val sims = if (msgs.length() > 0) Sims.list(this) else emptyList()
                        for (j in 0 until msgs.length()) {
                            if (stopping) break
                            val m = msgs.getJSONObject(j)
                            val id = m.getLong("id")
                            // A message already marked sent is not sent again, but it is still
                            // reported as sent so that the computer gets an answer for it.
                            val (ok, detail) = if (store.alreadySent(id)) {
                                true to "Sent from the school phone"
                            } else {
                                val res = send(id, m.getString("to"), m.getString("message"), sims)
                                store.count(res.first)
                                if (res.first) store.markSent(id)
                                res
                            }
                            report(base, tok, id, ok, detail)
                            refreshNote()
                            handled++
                            nap(GAP_MS)
                        }
                    } catch (e: InterruptedException) {
                        return
                    } catch (e: ApiError) {
                        // On 401 this phone is no longer wanted as the gateway, so stop.
                        store.lastError = e.message ?: "Error"
                        if (e.code == 401) { store.wanted = false; return }
                    } catch (e: Exception) {
                        // The computer can't be reached. With a relay paired this is not an error:
                        // the relay round below takes over.
                        store.lastError = if (store.hasRelay) "" else
                            "Can't reach the school computer (not on the school Wi-Fi?): ${e.message}"
                    }

                    // Use the relay when Wi-Fi did not answer, or now and then while it does.
                    if (store.hasRelay &&
                        (!wifiAnswered || System.currentTimeMillis() - lastRelayCheck > RELAY_ON_WIFI_MS)) {
                        // On the relay route, errors are recorded only when the relay is primary.
                        // A failing periodic check while Wi-Fi works leaves lastError untouched.
                        try {
                            handled += relayRound(tok, primary = !wifiAnswered)
                        } catch (e: InterruptedException) {
                            return
                        } catch (e: ApiError) {
                            if (!wifiAnswered) {
                                store.lastError = e.message ?: "Error"
                                if (e.code == 401) { store.wanted = false; return }
                            }
                        } catch (e: Exception) {
                            if (!wifiAnswered)
                                store.lastError = "Not on the school Wi-Fi and no internet: ${e.message}"
                        }
                    }

                    refreshNote()
                    // With nothing handled, the loop waits 15 s after a clean pass or 30 s after
                    // an error. After handled items it polls again at once, since each item
                    // already waited GAP_MS.
                    if (handled == 0) nap(if (store.lastError.isBlank()) IDLE_MS else ERROR_MS)
                } catch (e: InterruptedException) {
                    return
                }
            }
        } finally {
            running = false
            // When the loop ends on its own, for example on a 401 or a missing token, the service
            // stops itself. During onDestroy it does not.
            if (!stopping) stopSelf()
        }
    }

    /**
     * One trip through the relay. When [primary] (Wi-Fi did not answer), it also updates the poll
     * status. Each outcome is sealed before it is sent back. Returns how many items came in.
     */
    private fun relayRound(tok: String, primary: Boolean): Int {
        // Stamped before any network call, so a failing relay is also retried only after
        // RELAY_ON_WIFI_MS while Wi-Fi answers.
        lastRelayCheck = System.currentTimeMillis()
        // When a queued report still cannot be posted, the exception leaves relayRound before any
        // new items are fetched.
        flushRelayReports(tok)
        val r = Api.relayNext(store.relayUrl, store.relayInstall, tok)
        if (primary) {
            store.lastPoll = System.currentTimeMillis()
            store.lastError = ""
            store.route = "internet"
            store.waiting = r.optInt("waiting", 0)
        }
        val msgs = r.getJSONArray("items")
        // An empty round still counts as a check and returns 0, which lets loop nap.
        if (msgs.length() == 0) return 0

        val sims = Sims.list(this)
        for (j in 0 until msgs.length()) {
            if (stopping) break
            val m = msgs.getJSONObject(j)
            val id = m.getLong("id")
            val (ok, detail) = if (store.alreadySent(id)) {
                true to "Sent from the school phone"
            } else {
                // Any failure while opening the blob, whether from a wrong key, a bad blob or a
                // missing field, becomes null and is reported as a failed item.
                val body = try { Seal.open(store.relayKey, id, m.getString("blob")) } catch (e: Exception) { null }
                if (body == null) {
                    false to "Could not unlock this text. Pair the phone again."
                } else {
                    val res = send(id, body.getString("to"), body.getString("message"), sims)
                    store.count(res.first)
                    if (res.first) store.markSent(id)
                    res
                }
            }
            // Seal the answer. If it can't be posted now, keep it to retry at the next round.
            val packed = Seal.seal(store.relayKey, id, JSONObject().put("ok", ok).put("detail", detail))
            try {
                Api.relayReport(store.relayUrl, store.relayInstall, tok, id, packed)
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                // Queued as "id|packed". flushRelayReports splits it at the first pipe only.
                store.unreportedRelay = store.unreportedRelay + "$id|$packed"
            }
            refreshNote()
            nap(GAP_MS)
        }
        // Counts the items received, not the number sent, and the count includes any items skipped
        // because of stopping.
        return msgs.length()
    }

    /** Relay outcomes that could not be posted, retried at the start of each relay round. */
    private fun flushRelayReports(tok: String) {
        // Each entry is removed from left and written back as soon as it is posted. When a post
        // throws, only the entries not yet posted stay queued.
        val left = store.unreportedRelay.toMutableSet()
        for (item in store.unreportedRelay) {
            val (id, packed) = item.split("|", limit = 2)
            Api.relayReport(store.relayUrl, store.relayInstall, tok, id.toLong(), packed)
            left -= item; store.unreportedRelay = left
        }
    }

    /** Post an outcome. If the computer can't be told now, keep it for later. */
    private fun report(base: String, tok: String, id: Long, ok: Boolean, detail: String) {
        try {
            Api.report(base, tok, id, ok, detail)
        } catch (e: Exception) {
            // Stored as "id|1|detail" or "id|0|detail". The detail may itself contain pipes
            // because flushReports splits with a limit of 3.
            store.unreported = store.unreported + "$id|${if (ok) 1 else 0}|$detail"
        }
    }

    /** Deliver outcomes we could not post earlier. Stops at the first failure. */
    private fun flushReports(base: String, tok: String) {
        // Works like flushRelayReports: the queue shrinks one posted line at a time, and the first
        // exception leaves the remaining lines for the next pass.
        val left = store.unreported.toMutableSet()
        for (line in store.unreported) {
            // For example, "42|0|No network signal" becomes id 42, ok false, detail "No network
            // signal".
            val (id, ok, detail) = line.split("|", limit = 3)
            Api.report(base, tok, id.toLong(), ok == "1", detail)
            left -= line; store.unreported = left
        }
    }

    // Use the SIM the school chose. Without one, the default SMS manager is used.
    private fun managerFor(sim: Sim?): SmsManager {
        val base = getSystemService(SmsManager::class.java)
        // A null sim means Sims found no SIM to choose, and the default manager is used.
        if (sim == null) return base
        // API 31 and later derives the per-subscription manager from the system service. Older
        // releases use the static lookup.
        return if (Build.VERSION.SDK_INT >= 31)
            base.createForSubscriptionId(sim.subId)
        else
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(sim.subId)
    }

    /** Send one text out of the SIM the school chose. Return (sent, detail). */
    private fun send(id: Long, to: String, text: String, sims: List<Sim>): Pair<Boolean, String> {
        // If the app knows the school's number, insist on that exact SIM.
        val from = store.fromNumber
        // When a school number is set but no SIM matches it, the text fails without any send, so
        // no latch is created.
        val chosen = if (from.isNotBlank()) {
            Sims.schoolSim(sims, from, store.fromSubId)
                ?: return false to
                    "Not sent: this phone can't tell which SIM is the school number ${Sims.pretty(from)}. " +
                    "Open Fees SMS and tap that SIM."
        } else Sims.pick(sims, to)
        // Produces text such as "SIM 1 · +254…", which is appended to the outcome detail so the
        // school can see which SIM was used.
        val used = (chosen?.label ?: "default SIM") +
            if (from.isNotBlank()) " · ${Sims.pretty(from)}" else ""
        return try {
            val mgr = managerFor(chosen)
            // divideMessage decides how many parts the text needs, and that number sets both the
            // latch count and the number of pending intents.
            val parts = mgr.divideMessage(text)
            val latch = CountDownLatch(parts.size)
            // The latch is registered and stale error codes are cleared before sending, so a fast
            // callback can neither miss the latch nor pick up an old code.
            latches[id] = latch
            errors.remove(id)
            // A unique request code per part, so the sent intents don't replace each other.
            val pis = ArrayList<PendingIntent>(parts.size)
            for (k in parts.indices) {
                // For example, id 123456 and part 2 give 23456 × 10 + 2 = 234562.
                val code = (id % 100_000) * 10 + k
                pis.add(PendingIntent.getBroadcast(
                    this, code.toInt(),
                    Intent(ACTION_SENT).setPackage(packageName).putExtra("id", id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ))
            }
            // A single part goes out as the original text. Longer texts are sent as the divided
            // parts, with one sent intent each.
            if (parts.size == 1) mgr.sendTextMessage(to, null, text, pis[0], null)
            else mgr.sendMultipartTextMessage(to, null, parts, pis, null)
            // Blocks the worker for up to 90 s per text. A timeout is reported as a failure, and
            // the latch is dropped either way.
            val completed = latch.await(90, TimeUnit.SECONDS)
            latches.remove(id)
            if (!completed) return false to "No answer from the phone. Check it for an \"Allow\" prompt."
            // Removing the code consumes it, so the next send with this id starts clean.
            val err = errors.remove(id)
            if (err != null) false to "${why(err)} ($used)" else true to "Sent from the school phone ($used)"
        } catch (e: SecurityException) {
            // Thrown when the SMS permission is not granted, and reported as a failed item instead
            // of ending the loop.
            false to "The app is not allowed to send SMS. Open it and allow SMS."
        } catch (e: InterruptedException) {
            // Shutting down, not a send failure.
            throw e
        } catch (e: Exception) {
            false to "Phone error: ${e.message}"
        }
    }

    /**
     * Converts the SmsManager result codes from the sent callback into readable reasons. Any other
     * code is shown by its number.
     */
    private fun why(code: Int) = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "The network refused it (out of SMS bundle or airtime?)"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "The phone's radio is off (airplane mode?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "No network signal"
        SmsManager.RESULT_ERROR_NULL_PDU -> "The message could not be built"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Android's sending limit was reached"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED,
        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "Android blocked the number"
        else -> "Not sent (error $code)"
    }

}
