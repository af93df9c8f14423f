/*
 * Builds the signature that the platform server checks for each event. eventSignature decodes the
 * Base32 secret into the HMAC key, then signs the UTF-8 text "type:atMs".
 */
package com.zalvorix.phonelock

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** TOTP 密钥相关的签名。 */
object Totp {
    /** 事件签名：以 Base32 解码后的密钥对 "type:atMs" 做 HMAC-SHA256，小写十六进制。 */
    fun eventSignature(secret: String, type: String, atMs: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(base32Decode(secret), "HmacSHA256"))
        return mac.doFinal("$type:$atMs".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    // RFC 4648 Base32（A-Z, 2-7），忽略 '=' 填充
    private fun base32Decode(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buf = 0
        var bits = 0
        for (c in s.trimEnd('=')) {
            // Each character adds 5 bits at the low end of buf. For example, 8 characters give 40
            // bits and so 5 bytes, and any leftover bits fewer than 8 at the end are dropped.
            buf = (buf shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
            bits += 5
            if (bits >= 8) {
                bits -= 8
                // Takes the 8 bits just above those still pending, so bytes come out in input
                // order.
                out.write(buf shr bits and 0xff)
            }
        }
        return out.toByteArray()
    }
}
