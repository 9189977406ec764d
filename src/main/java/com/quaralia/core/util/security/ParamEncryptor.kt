/*
 * Encrypts a string for a request parameter, using the key that keyType selects from a
 * SecurityParam.
 */
package com.quaralia.core.util.security

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 请求参数加密: AES/CBC/PKCS5Padding, 密钥为所选key的SHA-256,
 * 结果为Base64(16字节随机IV + 密文)
 */
object ParamEncryptor {
    /** keyType为1时使用[SecurityParam.appKey] (getappparams), 否则使用[SecurityParam.secretKey] */
    @JvmStatic
    @JvmOverloads
    fun encrypt(value: String, securityParam: SecurityParam, keyType: Int = 0): String {
        val key = if (keyType == 1) securityParam.appKey else securityParam.secretKey
        // SHA-256 turns a secret of any length into 32 bytes, so the cipher always gets an AES-256
        // key.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // A fresh random IV on every call makes the same input encrypt differently each time; the
        // receiver reads the IV back from the first 16 bytes.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        // Output is the IV followed by the ciphertext, in Base64 with no line breaks. For example,
        // a 10-byte value pads to 16 bytes, giving 32 bytes and 44 Base64 characters.
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
