/*
 * STAND-IN, not part of the app: the launcher. It runs Fees SMS as a phone would, with Robolectric
 * playing Android and Radio playing the SIMs and the radio: it opens MainActivity, pairs it with
 * the site, taps a SIM, presses Start, runs SmsService for a while answering each text as the radio
 * would, then presses Stop (and Unpair if asked). It prints every text the radio sent, the screen
 * after each step and the notification, and writes a PNG of each screen under target/phone/.
 * Not a test: its name keeps it out of the normal test run; the README gives its command.
 *
 * Options (system properties): phone.site, phone.code, phone.relay (the relay's address),
 * phone.seconds, phone.sims ("slot:carrier:mcc:mnc:own number", comma-separated), phone.tap (the
 * slot of the SIM to tap), phone.fail (numbers the radio fails, comma-separated), phone.unpair.
 */
package com.belmezo.feessms.stubs

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belmezo.feessms.MainActivity
import com.belmezo.feessms.Sims
import com.belmezo.feessms.SmsService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    private fun opt(name: String, default: String) = System.getProperty("phone.$name", default)
    private fun list(name: String) = opt(name, "").split(",").map(String::trim).filter(String::isNotEmpty)
    private var shots = 0

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Let the screen refresh, print its text and draw it into target/phone/N-step.png. */
    private fun screen(a: Activity, step: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = a.window.decorView
        val text = views(root).filterIsInstance<TextView>()
            .joinToString("\n") { if (it is EditText) "[${it.text.ifEmpty { it.hint }}]" else "${it.text}" }
        println("== screen after: $step\n$text")
        try {
            val png = File("target/phone/${++shots}-${step.replace(Regex("\\W+"), "-")}.png")
            png.parentFile.mkdirs()
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            println("(no picture of this screen: ${e.message})")
        }
    }

    private fun press(a: Activity, label: String) =
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    @Test fun run() {
        System.setProperty("feessms.relay", opt("relay", "http://127.0.0.1:8081"))
        val radio = Radio(list("fail").toSet())
        val app = radio.app
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS)
        radio.sims(*list("sims").ifEmpty { listOf("0:MTN UG:641:10") }.toTypedArray())

        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen(a, "open")
        val (site, code) = views(a.window.decorView).filterIsInstance<EditText>()
        site.setText(opt("site", "http://127.0.0.1:8080"))
        code.setText(opt("code", "123456"))
        press(a, "Pair")
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end && views(a.window.decorView).any { it is TextView && it.text == "Pairing…" }) {
            idle(); Thread.sleep(20)
        }
        screen(a, "Pair")
        if (views(a.window.decorView).any { it is EditText }) return

        opt("tap", "").toIntOrNull()?.let { slot ->
            Sims.list(app).firstOrNull { it.slot == slot }?.let { press(a, "○ ${it.label}"); screen(a, "tap ${it.label}") }
        }
        press(a, "Start")
        val svc = radio.startService()
        screen(a, "Start")
        radio.run(opt("seconds", "30").toLong() * 1000)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
        if (n != null) println("== notification: ${shadowOf(n).contentTitle}: ${shadowOf(n).contentText}")
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen(b, "running")
        press(b, "Stop")
        svc.destroy()
        screen(b, "Stop")
        if (opt("unpair", "false").toBoolean()) { press(b, "Unpair"); screen(b, "Unpair") }
        println("== the gateway is ${if (SmsService.running) "running" else "stopped"}")
    }
}
