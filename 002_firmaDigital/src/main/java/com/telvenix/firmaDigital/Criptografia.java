/*
 * Funciones criptograficas compartidas por el servicio local y las ventanas de firma: hexadecimal,
 * base64, compresion (GZIP + base64), AES con llaves de texto, RSA con la llave publica de la
 * aplicacion web, DES con contraseña (respuesta del check) y JWT con el secreto compartido.
 */
package com.telvenix.firmaDigital;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Stateless static helpers apart from the shared SecureRandom. Binary results come out as hex or
 * base64 text so they can go into URL parameters and comma-separated answers; each encoder must be
 * paired with its matching decoder.
 */
public class Criptografia {

    // Llave publica RSA 2048 de la aplicacion web (SubjectPublicKeyInfo en hexadecimal)
    private static final String GvarRSA_PublicKey = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100E8458F41D37727F772B90043847BE7D37F455D5C64D908CF7A2B0F4C8A4150BD2111ABD84161394C34E4110DA8F527F957311E04040045225952A2216620FACA2276DD7E68D178D8C0E6984340DD4D8591A96E116C563B33D77B1DF9ED08F9F6C92549C6B21C5673F5AB287CAC81FD49D9C8379BEC0EEB6417FA24BEA1241DBA146DAC7850C926EA50F3AE261BB2EE1BBC15C1FE40800880E6C4E0C47FEBDAC41B5D252C78BE1E8F5FFDE2D03AE08DC2860832F71BA9C966C3C5BC9B102E819288EFD964AB4B3ED374AD6C6E185C87E69CFDD3288A1AF99EDA551083796B73181CCD945D1FC353C99A3344F3E9D8607BA2560A526A7A81218599714B22D078650203010001";

    // Secreto compartido con la aplicacion web para los JWT (HMAC256)
    private static final String GvarJWT_Secret = "FirmaDigital-JWT-Secreto-Compartido";

    /**
     * Fixed 8-byte salt used with 1000 iterations by DES_encryptWithPassword; a decryptor needs
     * the same salt and iteration count.
     */
    private static final byte[] GvarDES_Salt = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };

    /**
     * Single generator shared by key creation and the AES IVs.
     */
    private static final SecureRandom GvarRandom = new SecureRandom();

    public static String byteArrayToHexString(byte[] pBytes) {
        return Checksum.byteArrayToHexString(pBytes);
    }

    /**
     * Two hex characters per byte, for example "0AFF" gives {10, -1}. An odd length drops the last
     * character, and non-hex text throws NumberFormatException.
     */
    public static byte[] hexStringToByteArray(String pHex) {
        byte[] LvarBytes = new byte[pHex.length() / 2];
        for (int i = 0; i < LvarBytes.length; i++)
            LvarBytes[i] = (byte) Integer.parseInt(pHex.substring(i * 2, i * 2 + 2), 16);
        return LvarBytes;
    }

    public static String byteArrayToBase64(byte[] pBytes) {
        return Base64.getEncoder().encodeToString(pBytes);
    }

    public static String zipCompress(String pText) throws Exception {
        // The text is compressed in its UTF-8 bytes.
        return zipCompress(pText.getBytes(StandardCharsets.UTF_8));
    }

    public static String zipCompress(byte[] pBytes) throws Exception {
        ByteArrayOutputStream LvarBOS = new ByteArrayOutputStream();
        GZIPOutputStream LvarGZ = new GZIPOutputStream(LvarBOS);
        LvarGZ.write(pBytes);
        // close must come before toByteArray: closing finishes the GZIP stream and writes its
        // trailer, and without it the output is truncated.
        LvarGZ.close();
        return byteArrayToBase64(LvarBOS.toByteArray());
    }

    public static byte[] zipDecompressToByteArray(String pZip) throws Exception {
        // Bad base64 throws IllegalArgumentException; data that is not GZIP fails with an
        // IOException.
        GZIPInputStream LvarGZ = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(pZip)));
        ByteArrayOutputStream LvarBOS = new ByteArrayOutputStream();
        byte[] LvarBuffer = new byte[4096];
        int LvarRead_N;
        // Copies 4096-byte chunks until read returns -1.
        while ((LvarRead_N = LvarGZ.read(LvarBuffer)) != -1)
            LvarBOS.write(LvarBuffer, 0, LvarRead_N);
        LvarGZ.close();
        return LvarBOS.toByteArray();
    }

    public static String zipDecompressToString(String pZip) throws Exception {
        return new String(zipDecompressToByteArray(pZip), StandardCharsets.UTF_8);
    }

    // AES: la llave AES-256 es el SHA-256 del texto de la llave
    private static SecretKeySpec getAESKey(String pKey) throws Exception {
        // The 32-byte SHA-256 of the UTF-8 key text makes any key text an AES-256 key. A
        // 32-character hex key from AES_generateSecretKey is hashed as text, not hex-decoded.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pKey.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static byte[] AES(int pMode, byte[] pIV, byte[] pData, String pKey) throws Exception {
        // CBC with PKCS5 padding needs a 16-byte IV.
        Cipher LvarCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        LvarCipher.init(pMode, getAESKey(pKey), new IvParameterSpec(pIV));
        return LvarCipher.doFinal(pData);
    }

    public static String AES_generateSecretKey() {
        // 16 random bytes become 32 hex characters, used afterwards as key text.
        byte[] LvarKey = new byte[16];
        GvarRandom.nextBytes(LvarKey);
        return byteArrayToHexString(LvarKey);
    }

    public static String AES_encrypt(String pText, String pKey) throws Exception {
        byte[] LvarIV = new byte[16];
        GvarRandom.nextBytes(LvarIV);
        // Output is the IV hex (32 characters) followed by the ciphertext hex; a 5-byte text pads
        // to one 16-byte block, giving 64 characters in all.
        return byteArrayToHexString(LvarIV) + byteArrayToHexString(AES(Cipher.ENCRYPT_MODE, LvarIV, pText.getBytes(StandardCharsets.UTF_8), pKey));
    }

    public static String AES_decrypt(String pHex, String pKey) throws Exception {
        byte[] LvarData = hexStringToByteArray(pHex);
        // Splits off the first 16 bytes as the IV, undoing AES_encrypt.
        return new String(AES(Cipher.DECRYPT_MODE, Arrays.copyOf(LvarData, 16), Arrays.copyOfRange(LvarData, 16, LvarData.length), pKey), StandardCharsets.UTF_8);
    }

    // Texto "ivHex:cipherHex", como lo escribe el crypto de Node
    public static String decryptNode(String pText, String pKey) throws Exception {
        String[] LvarParts = pText.split(":");
        // Works only when the sender used the SHA-256 of the same key text as its AES-256 key.
        return new String(AES(Cipher.DECRYPT_MODE, hexStringToByteArray(LvarParts[0]), hexStringToByteArray(LvarParts[1]), pKey), StandardCharsets.UTF_8);
    }

    // RSA PKCS#1 v1.5
    public static AsymmetricKeyParameter RSA_getPublicKey() throws Exception {
        // Parses the DER SubjectPublicKeyInfo from its hex form.
        return PublicKeyFactory.createKey(hexStringToByteArray(GvarRSA_PublicKey));
    }

    private static byte[] RSA(boolean pEncrypt, byte[] pData, AsymmetricKeyParameter pKey) throws Exception {
        // One PKCS#1 v1.5 block: with the 2048-bit key the input can be at most 256 − 11 = 245
        // bytes, and longer data throws.
        AsymmetricBlockCipher LvarCipher = new PKCS1Encoding(new RSAEngine());
        LvarCipher.init(pEncrypt, pKey);
        return LvarCipher.processBlock(pData, 0, pData.length);
    }

    public static String RSA_encrypt(String pText) throws Exception {
        // Always encrypts with the web application's public key.
        return byteArrayToHexString(RSA(true, pText.getBytes(StandardCharsets.UTF_8), RSA_getPublicKey()));
    }

    public static String RSA_decrypt(String pHex, AsymmetricKeyParameter pKey) throws Exception {
        // Given a public key, as mainForServer passes, it recovers data encrypted with the
        // matching private key.
        return new String(RSA(false, hexStringToByteArray(pHex), pKey), StandardCharsets.UTF_8);
    }

    public static String DES_encryptWithPassword(String pText, String pPassword) throws Exception {
        SecretKeyFactory LvarFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        Cipher LvarCipher = Cipher.getInstance("PBEWithMD5AndDES");
        // PBE key from the password plus the fixed salt and 1000 iterations; the result is hex.
        LvarCipher.init(Cipher.ENCRYPT_MODE, LvarFactory.generateSecret(new PBEKeySpec(pPassword.toCharArray())), new PBEParameterSpec(GvarDES_Salt, 1000));
        return byteArrayToHexString(LvarCipher.doFinal(pText.getBytes(StandardCharsets.UTF_8)));
    }

    // JWT: HMAC256 con el secreto compartido cuando pFirmar, si no sin firma
    public static String createJWT(String pData, boolean pFirmar) {
        // Issuer "firmadigital" with the text in the "data" claim; with pFirmar false,
        // Algorithm.none yields an unsigned token.
        return JWT.create().withIssuer("firmadigital").withClaim("data", pData).sign(pFirmar ? Algorithm.HMAC256(GvarJWT_Secret) : Algorithm.none());
    }

    public static Map<String, Claim> decodeJWT(String pJWT, boolean pVerificar) {
        // Verifying needs a valid HMAC256 signature and throws otherwise; the non-verifying branch
        // only parses the claims.
        if (pVerificar) return JWT.require(Algorithm.HMAC256(GvarJWT_Secret)).build().verify(pJWT).getClaims();
        return JWT.decode(pJWT).getClaims();
    }
}
