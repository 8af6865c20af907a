package com.belmezo.feessms

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Phone side of the relay seal: AES-GCM authenticated encryption with the
 * per-install key, AAD = the decimal job id (so a blob is not replayable
 * across jobs). The relay sees only opaque blobs.
 *
 * Wire format: [12-byte nonce][ciphertext][16-byte tag], encoded as URL-safe,
 * unpadded, unwrapped base64.
 */
object Seal {
    private const val B64 = Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING
    private val rng = SecureRandom()

    private fun cipher(mode: Int, keyB64: String, iv: ByteArray, id: Long): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(Base64.decode(keyB64, B64), "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(id.toString().toByteArray())
        return c
    }

    /** Open one sealed blob under [keyB64] into its JSON object. */
    fun open(keyB64: String, id: Long, blob: String): JSONObject {
        val raw = Base64.decode(blob, B64)
        val iv = raw.copyOfRange(0, 12)
        val pt = cipher(Cipher.DECRYPT_MODE, keyB64, iv, id).doFinal(raw, 12, raw.size - 12)
        return JSONObject(String(pt, Charsets.UTF_8))
    }

    /** Relay claim lookup = a one-way SHA-256 hex digest of the pairing code. */
    fun pairLookup(code: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(("lookup:$code").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Derive the per-install key from the pairing code: PBKDF2WithHmacSHA256,
     *  200000 iterations, 256 bits. */
    fun pairKey(code: String): String {
        val spec = PBEKeySpec(code.toCharArray(), "acme-ledger-pair".toByteArray(), 200_000, 256)
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.encodeToString(k, B64)
    }

    /** Seal [obj] under [keyB64] → base64 [nonce][ct][tag]. */
    fun seal(keyB64: String, id: Long, obj: JSONObject): String {
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val c = cipher(Cipher.ENCRYPT_MODE, keyB64, iv, id)
        val ctag = c.doFinal(obj.toString().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + ctag, B64)
    }
}
