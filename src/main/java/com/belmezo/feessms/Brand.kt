package com.belmezo.feessms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.json.JSONObject

/** The school's identity on-device: a cached logo plus an accent colour
 *  lifted to a minimum luminance. */
object Brand {
    const val ASTRID_BLUE = "#3D93D1"

    private fun file(c: Context) = File(c.filesDir, "logo.png")

    /** Refresh the cached logo from a `brand` block. A best-effort
     *  download: any failure keeps the previous logo and stores no version, so a
     *  transient drop cannot leave a version with no file behind it (the next
     *  call retries). */
    fun update(c: Context, store: Store, brand: JSONObject?) {
        if (brand == null) return
        store.brandColor = brand.optString("color", "")
        val v = brand.optLong("logo", 0)
        if (v == store.logoVer) return
        if (v == 0L) {
            file(c).delete(); store.logoVer = 0; return
        }
        try {
            val bytes = Api.download("${store.base}/logo.png?v=$v")
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            // Atomic replace: write a sibling, rename over. Never truncates the
            // working logo in place, so a process death mid-write cannot corrupt it.
            val tmp = File(c.filesDir, "logo.tmp")
            tmp.writeBytes(bytes)
            tmp.renameTo(file(c))
            store.logoVer = v
        } catch (e: Exception) {
            // keep the old logo
        }
    }

    /** The cached logo, or null (no logo set, or not yet fetched). */
    fun logo(c: Context): Bitmap? {
        val f = file(c)
        return if (f.exists()) BitmapFactory.decodeFile(f.path) else null
    }

    fun forget(c: Context) { file(c).delete() }

    /** The accent, mixed with white in small steps until its luminance
     *  reaches 0.16. Hues are kept, so a dark brand blue stays blue. */
    fun accent(store: Store): Int {
        val raw = try {
            Color.parseColor(store.brandColor.ifBlank { ASTRID_BLUE })
        } catch (e: Exception) {
            Color.parseColor(ASTRID_BLUE)
        }
        var c = raw
        var t = 0f
        while (luminance(c) < 0.16f && t < 1f) {
            t += 0.05f
            c = mix(raw, Color.WHITE, t)
        }
        return c
    }

    /** Ink that reads on [color] (a button fill): dark on light, white on dark. */
    fun onAccent(color: Int): Int =
        if (luminance(color) > 0.45f) Color.parseColor("#111827") else Color.WHITE

    private fun mix(a: Int, b: Int, t: Float): Int {
        fun ch(x: Int, y: Int) = (x + (y - x) * t).toInt()
        return Color.rgb(ch(Color.red(a), Color.red(b)), ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    private fun luminance(c: Int): Float {
        fun lin(v: Int): Float {
            val s = v / 255f
            return if (s <= 0.03928f) s / 12.92f else Math.pow((s + 0.055) / 1.055, 2.4).toFloat()
        }
        return lin(Color.red(c)) * 0.2126f + lin(Color.green(c)) * 0.7152f + lin(Color.blue(c)) * 0.0722f
    }
}
