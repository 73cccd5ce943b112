/*
 * Pins down the formats that Criptografia writes and reads: gzip in Base64, upper-case hex, AES
 * with a key derived from a text, the password-based DES answer, JWTs with and without an HMAC
 * signature, and RSA with a public key. Several tests rebuild the expected bytes with plain JCE
 * calls instead of Criptografia. A change in Criptografia that alters the wire format therefore
 * fails here, even if Criptografia's own encrypt and decrypt still agree. The shared TEXTO holds
 * non-ASCII letters, so each round trip also checks the UTF-8 handling.
 */
package com.telvenix.firmaDigital;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The formats that the service and the web application must agree on
public class CriptografiaTest {
    private static final String TEXTO = "1489702261519,1,LlaveDeFirma,ñandú";

    @Test
    public void zipEsGzipEnBase64() throws Exception {
        String LvarZIP = Criptografia.zipCompress(TEXTO);
        // Any gzip stream begins with the bytes 1F 8B 08, and in Base64 that start is always H4sI.
        assertTrue(LvarZIP.startsWith("H4sI"));
        assertEquals(TEXTO, Criptografia.zipDecompressToString(LvarZIP));
        // A zero and negative bytes are not valid text, so they check the byte-array path, not the
        // string path.
        byte[] LvarBytes = { 0, -1, 37, 80, 68, 70 };
        assertArrayEquals(LvarBytes, Criptografia.zipDecompressToByteArray(Criptografia.zipCompress(LvarBytes)));
    }

    @Test
    public void hexEnMayusculas() {
        byte[] LvarBytes = { 0, 10, -1, 127 };
        // Each byte gives two upper-case digits, padded with a leading zero: 0 gives 00, 10 gives
        // 0A, -1 gives FF and 127 gives 7F.
        assertEquals("000AFF7F", Criptografia.byteArrayToHexString(LvarBytes));
        assertArrayEquals(LvarBytes, Criptografia.hexStringToByteArray("000AFF7F"));
    }

    // AES-256 con el SHA-256 del texto de la llave; el IV al frente (AES_encrypt) o "iv:cifrado" (Node)
    @Test
    public void aesConLlaveDeTexto() throws Exception {
        String LvarLlave = Criptografia.AES_generateSecretKey();
        // 32 hex digits are 16 bytes.
        assertTrue(LvarLlave.matches("[0-9A-F]{32}"));
        String LvarCifrado = Criptografia.AES_encrypt(TEXTO, LvarLlave);
        // Two encryptions of the same text must differ, which requires AES_encrypt to pick a new
        // IV on each call.
        assertNotEquals(LvarCifrado, Criptografia.AES_encrypt(TEXTO, LvarLlave));
        assertEquals(TEXTO, Criptografia.AES_decrypt(LvarCifrado, LvarLlave));
        try {
            // A wrong key usually fails on the padding and throws, and that is accepted. If it
            // does not throw, the result must still differ from TEXTO.
            assertNotEquals(TEXTO, Criptografia.AES_decrypt(LvarCifrado, "otra"));
        } catch (Exception e) {
            // relleno invalido
        }

        // A fixed IV keeps the expected Node-style text reproducible.
        byte[] LvarIV = new byte[16];
        Cipher LvarNode = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the 32-byte SHA-256 of the key text's UTF-8 bytes, so the cipher is AES-256
        // whatever the length of the text.
        LvarNode.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("<AES_KEY_HEX>".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(LvarIV));
        // The Node layout is the IV in lower-case hex, a colon, then the ciphertext in lower-case
        // hex.
        String LvarTextoNode = Criptografia.byteArrayToHexString(LvarIV).toLowerCase() + ":" + Criptografia.byteArrayToHexString(LvarNode.doFinal(TEXTO.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        assertEquals(TEXTO, Criptografia.decryptNode(LvarTextoNode, "<AES_KEY_HEX>"));
        // Without the colon, the text is the IV followed by the ciphertext, the layout AES_decrypt
        // reads, and lower-case hex must also be accepted.
        assertEquals(TEXTO, Criptografia.AES_decrypt(LvarTextoNode.replace(":", ""), "<AES_KEY_HEX>"));
    }

    // La respuesta del check: PBEWithMD5AndDES, sal fija, 1000 rondas
    @Test
    public void desConContrasena() throws Exception {
        String LvarHex = Criptografia.DES_encryptWithPassword("96026EC0B145CB0A264B378FCB0B552D", "FD123");
        // The salt and the iteration count are fixed, so the same text and password always give
        // the same hex.
        assertEquals(LvarHex, Criptografia.DES_encryptWithPassword("96026EC0B145CB0A264B378FCB0B552D", "FD123"));
        Cipher LvarDES = Cipher.getInstance("PBEWithMD5AndDES");
        byte[] LvarSal = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
        // Decrypting with a plain JCE cipher, this salt and 1000 iterations proves these are the
        // parameters DES_encryptWithPassword uses.
        LvarDES.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("FD123".toCharArray())), new PBEParameterSpec(LvarSal, 1000));
        assertEquals("96026EC0B145CB0A264B378FCB0B552D", new String(LvarDES.doFinal(Criptografia.hexStringToByteArray(LvarHex)), StandardCharsets.UTF_8));
    }

    @Test
    public void jwtFirmadoYSinFirmar() throws Exception {
        String LvarJWT = Criptografia.createJWT(TEXTO, true);
        // With true, createJWT sets iss to firmadigital and puts the text in the data claim.
        assertEquals("firmadigital", Criptografia.decodeJWT(LvarJWT, true).get("iss").asString());
        assertEquals(TEXTO, Criptografia.decodeJWT(LvarJWT, true).get("data").asString());

        String LvarSinFirma = Criptografia.createJWT(TEXTO, false);
        assertEquals(TEXTO, Criptografia.decodeJWT(LvarSinFirma, false).get("data").asString());
        // Two tokens must be rejected when a signature is required: an unsigned one, and one whose
        // last two signature characters were replaced.
        for (String LvarMalo : new String[] { LvarSinFirma, LvarJWT.substring(0, LvarJWT.length() - 2) + "AA" }) {
            try {
                Criptografia.decodeJWT(LvarMalo, true);
                fail("Se acepto un JWT sin la firma del secreto compartido");
            } catch (com.auth0.jwt.exceptions.JWTVerificationException e) {
            }
        }
    }

    // RSA PKCS#1 v1.5 con la llave publica de la aplicacion web (2048 bits)
    @Test
    public void rsaConLaLlavePublica() throws Exception {
        // A 2048-bit key gives 256 bytes of ciphertext, which is 512 hex characters.
        assertEquals(512, Criptografia.RSA_encrypt(TEXTO).length());
        // PKCS#1 v1.5 padding adds random bytes, so the same text never encrypts the same way
        // twice.
        assertNotEquals(Criptografia.RSA_encrypt(TEXTO), Criptografia.RSA_encrypt(TEXTO));
    }
}
