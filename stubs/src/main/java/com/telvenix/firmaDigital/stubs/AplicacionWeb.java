/*
 * STAND-IN for the web application (the real one is a ColdFusion site, sign.cfc). A small HTTP server
 * on localhost (port: property firmaDigital.web.port, 8500 by default) that answers the methods the
 * programs call at /home/public/FirmaDigital/plugin/sign.cfc and /cfmx/home/public/FirmaDigital/plugin/sign.cfc
 * (sendPort, sendError, initTokenJWS_init, initTokenJWS, sendData), serves lib/ (the built
 * FirmaDigitalServer.jar and .lib), the installer with its parametros.txt and the JNLP of MessageClient.
 * It holds the RSA private key whose public half is in Criptografia and the key texts of
 * FirmarMensaje, decrypts what it receives, verifies each signature against its certificate and
 * writes what it receives under <stand-in folder>/web/. It is also the RFC 3161 time-stamp service
 * (/tsa) and serves the CRL and the certificate of the card's CA.
 */
package com.telvenix.firmaDigital.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvenix.firmaDigital.Checksum;
import com.telvenix.firmaDigital.Criptografia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class AplicacionWeb {
    // Llave privada RSA de la aplicacion web (PKCS#8); la publica esta en Criptografia
    private static final String RSA_PRIVADA = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDoRY9B03cn93K5AEOEe+fTf0VdXGTZCM96Kw9MikFQvSERq9hBYTlMNOQRDaj1J/lXMR4EBABFIllSoiFmIPrKInbdfmjReNjA5phDQN1NhZGpbhFsVjsz13sd+e0I+fbJJUnGshxWc/WrKHysgf1J2cg3m+wO62QX+iS+oSQduhRtrHhQySbqUPOuJhuy7hu8FcH+QIAIgObE4MR/69rEG10lLHi+Ho9f/eLQOuCNwoYIMvcbqclmw8W8mxAugZKI79lkq0s+03StbG4YXIfmnP3TKIoa+Z7aVRCDeWtzGBzNlF0fw1PJmjNE8+nYYHuiVgpSanqBIYWZcUsi0HhlAgMBAAECggEACB8ShL8zneKhkMVpFvNMJlF/Z+XIouwTcRabWNZGtV9/jgIftB2Fptv8k3oSS8wjhEBz57kKF2C9lc2UdGE306SD2nfGi3h5v7jwXv2gH0tJzg5KrqqPNF9W7zPjbVpsHhlfLILiycURNHRcc52x8Qib3xHlHZpubAYzjbTNsfpUGW623BOfld9+fQEeykvgGBHAO5dtUIIt/jhjYtiPjPxHxFPIEgzsIZ2PFxyojz9xuQMHqcuxml6Pi/6sQ6kT+uQLFJQkiPVsoKHpPm2g5KLREirbHrbOFwViC43RxyE5OTg0is9gWaWL23lAUIevzaUYhoh/vGtCHPls7SJSQQKBgQD4HXkD/C37wCHHlF4AcnhDplYrL0Q+Mdq8olfnpx0NGAff+7Hrun7rQuHpGEtsFzH7CvG9Z6OiUverIyR0asJPsBhMYbXr3la5LSy32RZzxRBKCjnJTvMmqB1P1/ZuGq1H9R5XmBJAb+EwRsTxX3SLo5ZbFjA0sp2pji6jSmWvBQKBgQDvpzGUFN+TydG8ftFYmAczTui5H5JNzKaqydgrhoi2X7x9JmatNR14X0fNLhq55+a8bdZneIzzZqxUaCvlhEDkrEOj9LCKxIjYGB/GS+l8KoT4fiVoFe9BFUk6nckcaI9vaaU/rVl4rOhhHMgol07+UFBIjX/JXOY5FBTrJfoh4QKBgH0xAdrM57bbXzAA4N2A5MXdrCTmGJz5MtFzaL9uRu5QbcjKix/SXi/+81ZV99h2a7Wr9AYJwTsqeeVUOhSzuY/T3q7Lrqtw6HlPHf02AGoxyOJS/o1g1LdwpDmhUqqDs2NXfxPbm3n/+bQOQVk5POkohbk4HOK6LWtcXpPt+hixAoGBAIEzXiM7bZ27fHtm024z6A3dSNIlFzciUehZkVVF3oaT7oZ6IXjX3d97XrZbWMVJJLgJb0GxWCwQ+m83ChNeza16wayuyk7FzhDSUK8TVfk+4xkkyP3odWhdFXGohzftlwa1qgU+a7IHZfCVF8PqbwfkPKQgxPfGQcgb73smqkeBAoGBAJ1JLepFEv5D02eOuLMPIIqz4F+zOatBEn+/JkkU01R68EPqAVyoVdo61x7FGH9CCT7cdGTA4PPk2Qx+TvHm7GiI+bcx5mQpM32ICT/jNg41WBpBLtok53seSLPPleEggAvH7TgbVujf1KDFL4kxjFwidnvL2fKTdGt7dRo61dPz";
    // Los mismos textos de llave que FirmarMensaje y el mismo secreto de los JWT que Criptografia
    public static final String AES_KEY = "<AES_KEY_HEX>";
    public static final String INTERNAL_KEY = "<INTERNAL_KEY_HEX>";
    public static final String JWT_SECRET = "FirmaDigital-JWT-Secreto-Compartido";
    public static final String PLUGIN = "/cfmx/home/public/FirmaDigital/plugin/";

    private static final Map<String, String> GvarLlaves = new ConcurrentHashMap<String, String>();
    private static HttpServer GvarServer;
    private static PrivateKey GvarCAKey, GvarTSAKey;
    private static X509Certificate GvarCACert, GvarTSACert;

    public static void main(String[] args) throws Exception {
        Tarjeta.preparar();
        iniciar();
        System.out.println("AplicacionWeb en " + Tarjeta.urlWeb() + PLUGIN + "sign.cfc");
    }

    public static synchronized void iniciar() throws Exception {
        if (GvarServer != null) return;
        KeyStore LvarKS = KeyStore.getInstance("PKCS12");
        LvarKS.load(new FileInputStream(new File(Tarjeta.carpeta(), "ca.p12")), Tarjeta.PIN.toCharArray());
        GvarCAKey = (PrivateKey) LvarKS.getKey("ca", Tarjeta.PIN.toCharArray());
        GvarCACert = (X509Certificate) LvarKS.getCertificate("ca");
        GvarTSAKey = (PrivateKey) LvarKS.getKey("tsa", Tarjeta.PIN.toCharArray());
        GvarTSACert = (X509Certificate) LvarKS.getCertificate("tsa");
        carpeta().mkdirs();

        GvarServer = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(System.getProperty("firmaDigital.web.port", "8500"))), 0);
        GvarServer.createContext("/", AplicacionWeb::atender);
        GvarServer.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        GvarServer.start();
    }

    // Donde se escribe lo recibido: web.log y los documentos firmados
    public static File carpeta() {
        return new File(Tarjeta.carpeta(), "web");
    }

    // La raiz del proyecto, desde stubs/target
    public static File raiz() throws Exception {
        File LvarTarget = new File(AplicacionWeb.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        return LvarTarget.getParentFile().getParentFile();
    }

    public static File servido(String pNombre) throws Exception {
        if (pNombre.startsWith("FirmaDigitalServer.")) return new File(raiz(), "002_firmaDigital/target/" + pNombre);
        return new File(raiz(), "stubs/target/jnlp/" + pNombre);
    }

    private static void atender(HttpExchange pEx) {
        String LvarRespuesta;
        String LvarTipo = "text/html; charset=utf-8";
        byte[] LvarBytes = null;
        try {
            String LvarPath = pEx.getRequestURI().getPath();
            byte[] LvarCuerpo = leer(pEx.getRequestBody());
            Map<String, String> LvarP = parametros(pEx.getRequestURI().getRawQuery());
            if (pEx.getRequestMethod().equals("POST") && !LvarPath.equals("/tsa")) LvarP.putAll(parametros(new String(LvarCuerpo, StandardCharsets.UTF_8)));

            if (LvarPath.endsWith("/plugin/sign.cfc")) {
                LvarRespuesta = metodo(LvarP);
            } else if (LvarPath.contains("/plugin/lib/") || LvarPath.contains("/plugin/jnlp/")) {
                LvarBytes = Files.readAllBytes(servido(LvarPath.substring(LvarPath.lastIndexOf('/') + 1)).toPath());
                LvarTipo = "application/octet-stream";
                LvarRespuesta = null;
            } else if (LvarPath.endsWith("/plugin/Installer.jar")) {
                ByteArrayOutputStream LvarJar = new ByteArrayOutputStream();
                crearInstalador(LvarJar, LvarP);
                LvarBytes = LvarJar.toByteArray();
                LvarTipo = "application/java-archive";
                LvarRespuesta = null;
            } else if (LvarPath.endsWith("/plugin/FirmaDigital.jnlp")) {
                LvarRespuesta = Peticion.jnlp(LvarP.get("op"), LvarP.get("doc"), LvarP.get("token"));
                LvarTipo = "application/x-java-jnlp-file";
            } else if (LvarPath.equals("/tsa")) {
                TimeStampTokenGenerator LvarGen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", GvarTSAKey, GvarTSACert),
                        new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)),
                        new ASN1ObjectIdentifier("1.2.3.4.1"));
                LvarGen.addCertificates(new JcaCertStore(java.util.Arrays.asList(GvarTSACert, GvarCACert)));
                LvarBytes = new TimeStampResponseGenerator(LvarGen, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(LvarCuerpo), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
                LvarTipo = "application/timestamp-reply";
                LvarRespuesta = null;
            } else if (LvarPath.equals("/crl/ca.crl")) {
                Date LvarHoy = new Date();
                X509v2CRLBuilder LvarCRL = new X509v2CRLBuilder(X500Name.getInstance(GvarCACert.getSubjectX500Principal().getEncoded()), new Date(LvarHoy.getTime() - 60000));
                LvarCRL.setNextUpdate(new Date(LvarHoy.getTime() + 86400000L));
                LvarBytes = new JcaX509CRLConverter().getCRL(LvarCRL.build(new JcaContentSignerBuilder("SHA256withRSA").build(GvarCAKey))).getEncoded();
                LvarTipo = "application/pkix-crl";
                LvarRespuesta = null;
            } else if (LvarPath.equals("/ca.cer")) {
                LvarBytes = GvarCACert.getEncoded();
                LvarTipo = "application/pkix-cert";
                LvarRespuesta = null;
            } else {
                pEx.sendResponseHeaders(404, -1);
                pEx.close();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LvarRespuesta = "ERROR: " + e;
        }
        try {
            if (LvarBytes == null) LvarBytes = LvarRespuesta.getBytes(StandardCharsets.UTF_8);
            pEx.getResponseHeaders().set("Content-Type", LvarTipo);
            if (pEx.getRequestMethod().equals("HEAD")) {
                pEx.sendResponseHeaders(200, -1);
                pEx.close();
                return;
            }
            pEx.sendResponseHeaders(200, LvarBytes.length);
            OutputStream LvarOS = pEx.getResponseBody();
            LvarOS.write(LvarBytes);
            LvarOS.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Los metodos de sign.cfc; cada llamada queda en web.log
    private static String metodo(Map<String, String> pP) throws Exception {
        String LvarMetodo = pP.get("METHOD"), LvarToken = pP.get("token");
        String LvarRespuesta = "OK";
        try {
            if ("initTokenJWS".equals(LvarMetodo)) {
                String LvarData = pP.get("data");
                if (LvarData.contains(".")) JWT.require(Algorithm.HMAC256(JWT_SECRET)).build().verify(LvarData);
                else {
                    String[] LvarTKN = Criptografia.RSA_decrypt(LvarData, PrivateKeyFactory.createKey(Base64.getDecoder().decode(RSA_PRIVADA))).split(",");
                    if (!LvarTKN[0].equals(LvarToken)) throw new Exception("Token incorrecto");
                    GvarLlaves.put(LvarToken, LvarTKN[2]);
                }
            } else if ("sendData".equals(LvarMetodo)) {
                LvarRespuesta = sendData(LvarToken, pP.get("data"), pP.get("signedMSG"));
            } else if ("sendError".equals(LvarMetodo)) {
                LvarRespuesta = "OK " + pP.get("MSG");
            } else if ("sendPort".equals(LvarMetodo)) {
                LvarRespuesta = "OK " + pP.get("port");
            } else if (!"initTokenJWS_init".equals(LvarMetodo)) {
                LvarRespuesta = "ERROR: Metodo desconocido " + LvarMetodo;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LvarRespuesta = "ERROR: " + e.getMessage();
        }
        registrar(LvarMetodo + " " + LvarToken + " " + LvarRespuesta);
        return LvarRespuesta.startsWith("OK") ? "OK" : LvarRespuesta;
    }

    private static String sendData(String pToken, String pData, String pSignedMSG) throws Exception {
        if (pData != null) {
            // sign/MSG y login: token,hex(cert),hex(firma) cifrado con la llave AES de initTokenJWS
            String[] LvarDatos = Criptografia.AES_decrypt(pData, GvarLlaves.remove(pToken)).split(",");
            String LvarFirmado = LvarDatos[0] + "," + LvarDatos[1] + (pSignedMSG == null ? "" : "," + pSignedMSG);
            verificar(pToken, LvarDatos, pSignedMSG == null ? pToken : LvarFirmado);
            if (pSignedMSG == null) return "OK autenticado";
            String LvarZIP = pSignedMSG.startsWith("ARRAY:") ? pSignedMSG.substring(6) : pSignedMSG;
            String[] LvarDocs = LvarZIP.split("\u001e");
            for (int i = 0; i < LvarDocs.length; i++) guardar(pToken + "-" + i, Criptografia.zipDecompressToByteArray(LvarDocs[i]));
            return "OK firmado " + LvarDocs.length;
        }
        // DocsSign y autentica: un JWT con el documento o con token,hex(cert),hex(firma)
        String LvarData = Criptografia.decodeJWT(pSignedMSG, true).get("data").asString();
        String[] LvarDatos = LvarData.split(",");
        if (LvarDatos.length == 3 && LvarDatos[0].equals(pToken)) {
            verificar(pToken, LvarDatos, pToken);
            return "OK autenticado";
        }
        guardar(pToken + "-0", LvarData.startsWith("<") ? LvarData.getBytes(StandardCharsets.UTF_8) : Criptografia.zipDecompressToByteArray(LvarData));
        return "OK firmado 1";
    }

    // La firma de pFirmado con el certificado enviado, y el certificado emitido por la CA
    private static void verificar(String pToken, String[] pDatos, String pFirmado) throws Exception {
        if (!pDatos[0].equals(pToken)) throw new Exception("Token incorrecto");
        X509Certificate LvarCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Criptografia.hexStringToByteArray(pDatos[1])));
        LvarCert.verify(GvarCACert.getPublicKey());
        Signature LvarSig = Signature.getInstance(LvarCert.getSigAlgName());
        LvarSig.initVerify(LvarCert);
        LvarSig.update(pFirmado.getBytes(StandardCharsets.UTF_8));
        if (!LvarSig.verify(Criptografia.hexStringToByteArray(pDatos[2]))) throw new Exception("Firma invalida");
    }

    private static void guardar(String pNombre, byte[] pDoc) throws Exception {
        String LvarExt = new String(pDoc, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF") ? ".pdf" : ".xml";
        Files.write(new File(carpeta(), pNombre + LvarExt).toPath(), pDoc);
    }

    private static synchronized void registrar(String pLinea) throws Exception {
        Files.write(new File(carpeta(), "web.log").toPath(), (pLinea + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    // El jar del Installer con su parametros.txt (token, url, proceso, checksum, NOWEB, port)
    public static void crearInstalador(OutputStream pOut, Map<String, String> pP) throws Exception {
        StringBuilder LvarParam = new StringBuilder();
        LvarParam.append("token=").append(pP.containsKey("token") ? pP.get("token") : System.currentTimeMillis() + "").append("\n");
        LvarParam.append("url=").append(Tarjeta.urlWeb()).append(PLUGIN).append("\n");
        LvarParam.append("checksum=").append(pP.containsKey("checksum") ? pP.get("checksum") : Checksum.getChecksum(servido("FirmaDigitalServer.jar").getPath())).append("\n");
        for (String LvarK : new String[] { "proceso", "NOWEB", "port" })
            if (pP.containsKey(LvarK)) LvarParam.append(LvarK).append("=").append(pP.get(LvarK)).append("\n");

        JarInputStream LvarIn = new JarInputStream(new FileInputStream(servido("Installer.jar")));
        JarOutputStream LvarJar = new JarOutputStream(pOut, LvarIn.getManifest());
        for (JarEntry LvarE; (LvarE = LvarIn.getNextJarEntry()) != null;) {
            if (LvarE.getName().startsWith("META-INF/")) continue;
            LvarJar.putNextEntry(new JarEntry(LvarE.getName()));
            LvarJar.write(leer(LvarIn));
        }
        LvarJar.putNextEntry(new JarEntry("parametros.txt"));
        LvarJar.write(LvarParam.toString().getBytes(StandardCharsets.UTF_8));
        LvarJar.close();
    }

    // El accessToken de DocsSign: un JWT cifrado como lo hace el crypto de Node (rxFirmaInterno) o con AES_encrypt
    public static String accessToken(String pIss) throws Exception {
        String LvarJWT = JWT.create().withClaim("usuario", "prueba").sign(Algorithm.none());
        if (!pIss.equals("rxFirmaInterno")) return Criptografia.AES_encrypt(LvarJWT, AES_KEY);
        byte[] LvarIV = new byte[16];
        new java.security.SecureRandom().nextBytes(LvarIV);
        Cipher LvarC = Cipher.getInstance("AES/CBC/PKCS5Padding");
        LvarC.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(INTERNAL_KEY.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(LvarIV));
        return Criptografia.byteArrayToHexString(LvarIV) + ":" + Criptografia.byteArrayToHexString(LvarC.doFinal(LvarJWT.getBytes(StandardCharsets.UTF_8)));
    }

    // RSA PKCS#1 v1.5 con la llave privada (lo que Criptografia.RSA_decrypt abre con la publica)
    public static String rsaPrivada(String pTexto) throws Exception {
        AsymmetricKeyParameter LvarKey = PrivateKeyFactory.createKey(Base64.getDecoder().decode(RSA_PRIVADA));
        PKCS1Encoding LvarRSA = new PKCS1Encoding(new RSAEngine());
        LvarRSA.init(true, LvarKey);
        byte[] LvarB = pTexto.getBytes(StandardCharsets.UTF_8);
        return Criptografia.byteArrayToHexString(LvarRSA.processBlock(LvarB, 0, LvarB.length));
    }

    static Map<String, String> parametros(String pQuery) throws Exception {
        Map<String, String> LvarP = new HashMap<String, String>();
        if (pQuery == null || pQuery.isEmpty()) return LvarP;
        for (String LvarPar : pQuery.split("&")) {
            int i = LvarPar.indexOf('=');
            if (i > 0) LvarP.put(LvarPar.substring(0, i), URLDecoder.decode(LvarPar.substring(i + 1), "UTF-8"));
        }
        return LvarP;
    }

    static byte[] leer(java.io.InputStream pIn) throws Exception {
        ByteArrayOutputStream LvarBOS = new ByteArrayOutputStream();
        byte[] LvarB = new byte[8192];
        for (int n; (n = pIn.read(LvarB)) != -1;) LvarBOS.write(LvarB, 0, n);
        return LvarBOS.toByteArray();
    }
}
