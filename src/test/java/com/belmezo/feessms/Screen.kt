package com.belmezo.feessms

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belmezo.feessms.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers that read and press MainActivity's views as a person would. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun MainActivity.all() = views(window.decorView)
fun MainActivity.screenText() = all().filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }
fun MainActivity.press(label: String) = all().filterIsInstance<TextView>().first { it.text == label }.performClick()

/** Open the app and pair it with [stub] through the pairing form; waits for the status screen. */
fun pairWith(stub: StubServer, code: String = stub.code): MainActivity {
    System.setProperty("feessms.relay", stub.relayUrl)
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val (site, field) = a.all().filterIsInstance<EditText>()
    site.setText(stub.siteUrl)
    field.setText(code)
    a.press("Pair")
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end && a.screenText().contains("Pairing…")) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return a
}
