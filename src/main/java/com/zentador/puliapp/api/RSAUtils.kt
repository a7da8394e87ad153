/*
 * Wraps RSA key generation, encryption, decryption, signing and verification on Base64 strings,
 * with public keys in X.509 encoding and private keys in PKCS#8. Each method catches any exception
 * and returns its empty result instead: an empty map, null, or false. signAPi builds a sorted
 * parameter string and signs it with createSign's built-in default private key. test chains the
 * other methods in one round trip.
 */
package com.zentador.puliapp.api

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

object RSAUtils {

    /**
     * Charset name used to turn plaintext and signed content into bytes.
     */
    private const val ENCODE = "utf-8"

    private const val SIGNATURE_ALGORITHM = "SHA1WithRSA"

    /**
     * PUBLIC_KEY and PRIVATE_KEY are lookup names in the map that generateRasKey returns, not key
     * material.
     */
    const val PUBLIC_KEY = "public_key"

    const val PRIVATE_KEY = "private_key"


    /**
     * 生成秘钥对
     */
    fun generateRasKey(): Map<String, String> {
        // If generation fails the map comes back empty, so lookups of both names return null.
        val keyMap: MutableMap<String, String> = HashMap()
        try {
            val keyPairGen = KeyPairGenerator.getInstance("RSA")
            // At 1024 bits each RSA block is 128 bytes, so one encrypted block becomes 172 Base64
            // characters.
            keyPairGen.initialize(1024, SecureRandom())
            val keyPair = keyPairGen.generateKeyPair()
            val privateKey = keyPair.private as RSAPrivateKey // 私钥
            val publicKey = keyPair.public as RSAPublicKey     // 公钥
            // The encoded forms are X.509 for the public key and PKCS#8 for the private key,
            // matching the specs that encrypt, decrypt and the sign methods parse.
            val publicKeyStr = Base64.getEncoder().encodeToString(publicKey.encoded) // 得到公钥字符串
            val privateKeyStr = Base64.getEncoder().encodeToString(privateKey.encoded)
            keyMap[PUBLIC_KEY] = publicKeyStr
            keyMap[PRIVATE_KEY] = privateKeyStr
        } catch (e: Exception) {

        }
        return keyMap
    }

    /**
     * 公钥加密
     */
    fun encrypt(plainText: String, publicKey: String?): String? {
        // A null or malformed key, or plaintext too long for one RSA block, ends in null rather
        // than an exception.
        var cipherText: String? = null
        try {
            val bytes = Base64.getDecoder().decode(publicKey)
            val publicKeyObj = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(bytes)) as RSAPublicKey
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.ENCRYPT_MODE, publicKeyObj)
            // The UTF-8 bytes go through a single doFinal, so the whole text must fit in one
            // block.
            cipherText = Base64.getEncoder().encodeToString(cipher.doFinal(plainText.toByteArray(Charset.forName(ENCODE))))
        } catch (e: Exception) {
        }
        return cipherText
    }

    /**
     * 私钥解密
     * cipherText 为encrypt()方法返回值
     * privateKey 密钥对私钥
     */
    fun decrypt(cipherText: String?, privateKey: String?): String? {
        var plainText: String? = null
        try {
            // A null cipherText throws at the non-null assertion, and the catch turns that into a
            // null result.
            val bytes = Base64.getDecoder().decode(cipherText!!.toByteArray(StandardCharsets.UTF_8))
            val privateKeyBytes = Base64.getDecoder().decode(privateKey)
            val privateKeyObj = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes)) as RSAPrivateKey
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.DECRYPT_MODE, privateKeyObj)
            // Decodes as UTF-8, which matches how encrypt encoded the text.
            plainText = String(cipher.doFinal(bytes), StandardCharsets.UTF_8)
        } catch (e: Exception) {
        }
        return plainText
    }

    /**
     * 生成签名
     * 参数1：被签名的内容
     * 参数2：密钥对的私钥
     */
    fun createSign(
        content: String,
        privateKey: String = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgHRBvHSOL49U1E0RtzelT8o6d2lHE6u4ySeO0Ud6kAYbloTzn1qcWoJTRljFmWVSXlixcEyQ31iUK8RLYzMi8XXxCtW8lAeKEL/WPgKvepEIYvqEGC09KIo2xfu0X4PNeS/hMT/MOWcPPNwGKUFbU3Wm0AJqW/55AMyBFoBSpMtaQI0zFGiWnJVOZNHfKDSs0WhH4xOva7hYVtMqUGTHOzE6EjXZMDB/XO9MW/xfdJFtBB528GkczNrMwlVvrS7o/1SfNgC1Nwi6kXyh7/KFtwA5+giBeKiPE9MgrvoabWI2cC0dNRODxI3R8M1qPiSThclsi6V9u9BqPK33hI6w9PSyRI9SuZ///PGT3kI8IDFFK4ERUBclZdMxQ93MhPU/IKmmvbd94uvEoIOSWs/XRxAt5UbfULgtsqRV1YCnp/iDaeucRrOnlGAft+MFHhq9x2IVOFtZ3BITF7Fg2hIYNZLg11+ufdfvZR4WodkG3UXPAVVa5vASAamUs93a/fBMTR7KAqYAKhLvpYyqih6NhGL0tefRnYUqDjuDgLQ9gJErHIbcq0yS17XvSMOwbXiC517A/C35Dm6qeOGBchzFOhR7xuylbA4u6E2bzO+Xhio2gCXBqEveuWFHP6yKs5nBupS0U9o1dxdLiaLAaB2hYBHrxVa7M1kTxOpFeR112ki6HxM+Or8zybmhFjcOmOue1x2GgM29Y+LQxrXWXFH9TFQAqx/nrtf6jpix3W4xJq4tTqJh27rMtAvjYCoX0iGAgXHCHDUZyPGFl/kCM4crszBA6hskUzKubeExxtl",
    ): String? {
        // Returns the Base64 of a SHA1WithRSA signature, or null if the key or signing fails.
        // Callers that pass only content, such as signAPi, sign with the default key.
        var sign: String? = null
        try {
            val privateKeyBytes = Base64.getDecoder().decode(privateKey)
            val priPKCS8 = PKCS8EncodedKeySpec(privateKeyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            // This local privateKey shadows the String parameter from here on.
            val privateKey = keyFactory.generatePrivate(priPKCS8)
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initSign(privateKey)
            signature.update(content.toByteArray(Charset.forName(ENCODE)))
            val signed = signature.sign()
            sign = Base64.getEncoder().encodeToString(signed)
        } catch (e: Exception) {
        }
        return sign
    }

    /**
     * 验证签名
     * 参数1：被签名的内容
     * 参数2：签名
     * 参数3：密钥对的公钥
     */
    fun checkSign(
        content: String,
        sign: String?,
        publicKey: String?,
    ): Boolean {
        // false means either a mismatch or any failure, such as bad Base64 or a null sign or key,
        // and the two cannot be told apart.
        var flag = false
        try {
            val keyFactory = KeyFactory.getInstance("RSA")
            val encodedKey = Base64.getDecoder().decode(publicKey)
            val pubKey = keyFactory.generatePublic(X509EncodedKeySpec(encodedKey))
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initVerify(pubKey)
            signature.update(content.toByteArray(Charset.forName(ENCODE)))
            flag = signature.verify(Base64.getDecoder().decode(sign))
        } catch (e: Exception) {
        }
        return flag
    }

    /**
     * sign测试类
     * 验证正确结果：signBool:true
     */
    fun test() {
        val map = generateRasKey()
        val privateKey = map[PRIVATE_KEY]
        val publicKey = map[PUBLIC_KEY]
        // Mixing CJK characters with ASCII checks that the UTF-8 round trip keeps multibyte text
        // intact.
        val testStr = "我你中国&123"
        // 1、公钥加密
        val encryptStr = encrypt(testStr, publicKey)
        // 2、私钥解密
        val decryptStr = decrypt(encryptStr, privateKey)
        // 3、私钥签名
        val sign = createSign(testStr, privateKey ?: "")
        // 4、公钥验证签名
        val signBool = checkSign(testStr, sign, publicKey)
        println("encryptStr:$encryptStr")
        println("decryptStr:$decryptStr")
        println("signBool:$signBool")
    }

    fun signAPi(params: Map<String, String>?, nonce: String): String? {
        //rsa签名的参数要求是
        //1.key按照字母顺序排序，
        //2.拼接成key=value&key1=value1&nonce=xxx
        //3.私钥rsa签名
        val paramsStr = if (params.isNullOrEmpty()) {
            "nonce=${nonce}"
        } else {
            // toSortedMap orders keys by String natural order, that is by UTF-16 code unit, so "Z"
            // sorts before "a". Values are joined as they are, with no encoding.
            params.toSortedMap().entries.joinToString(separator = "&", postfix = "&nonce=${nonce}") {
                "${it.key}=${it.value}"
            }
        }
        // Signs with createSign's default private key and passes on its null when signing fails.
        return RSAUtils.createSign(paramsStr)
    }

}
