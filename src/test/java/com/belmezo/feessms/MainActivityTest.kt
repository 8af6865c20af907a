package com.belmezo.feessms

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun pairWithEmptyFieldsSaysWhatIsMissing() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(a.window.decorView)
        all.filterIsInstance<Button>().first { it.text == "Pair" }.performClick()
        assertTrue(all.filterIsInstance<TextView>().any { it.text.startsWith("Type the site's address") })
    }
}
