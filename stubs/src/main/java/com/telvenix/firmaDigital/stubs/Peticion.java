/*
 * STAND-IN for the pages of the web application that hand requests to the local service: makes the
 * request lines (sign/MSG, login, DocsSign, autentica, NOWEB/FIRMAR, NOWEB/AUTENTICAR) as the web
 * application would, and the JNLP that starts MessageClient. main hands one request to the running
 * service over TLS and prints its answer:
 *   Peticion sign|MSG|DocsSign|NOWEB/FIRMAR <documento.xml|pdf> [<otro documento> ...]
 *   Peticion login|autentica|NOWEB/AUTENTICAR|ping|check
 */
package com.telvenix.firmaDigital.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.telvenix.firmaDigital.Checksum;
import com.telvenix.firmaDigital.Criptografia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Peticion {

    public static void main(String[] args) throws Exception {
        String[] LvarDocs = new String[args.length - 1];
        System.arraycopy(args, 1, LvarDocs, 0, LvarDocs.length);
        System.out.println(enviar(args[0], argumentos(args[0], System.currentTimeMillis() + "", "", LvarDocs)));
    }

    public static String ws() {
        return Tarjeta.urlWeb() + AplicacionWeb.PLUGIN + "sign.cfc";
    }

    public static String tipo(String pDoc) {
        return pDoc.toUpperCase().endsWith(".PDF") ? "PDF" : "XML";
    }

    public static String checksum() throws Exception {
        return Checksum.getChecksum(AplicacionWeb.servido("FirmaDigitalServer.jar").getPath());
    }

    // Un documento comprimido, o "ARRAY:" y varios separados por el caracter 30
    public static String zip(String... pDocs) throws Exception {
        if (pDocs.length == 1) return Criptografia.zipCompress(Files.readAllBytes(new File(pDocs[0]).toPath()));
        StringBuilder LvarZIP = new StringBuilder("ARRAY:");
        for (String LvarDoc : pDocs) LvarZIP.append(LvarZIP.length() > 6 ? "\u001e" : "").append(zip(LvarDoc));
        return LvarZIP.toString();
    }

    // La linea de argumentos de pOP; pIss solo para DocsSign
    public static String argumentos(String pOP, String pToken, String pIss, String... pDocs) throws Exception {
        String[] LvarArgs;
        if (pOP.equals("sign") || pOP.equals("MSG")) {
            LvarArgs = java.util.Arrays.copyOf(firmaWeb(pToken, pDocs), 8);
            LvarArgs[7] = Criptografia.byteArrayToHexString(ws().getBytes());
        } else if (pOP.equals("login")) {
            LvarArgs = new String[] { pToken, AplicacionWeb.rsaPrivada(pToken + ",1," + Tarjeta.ALIAS), Criptografia.byteArrayToHexString(ws().getBytes()) };
        } else if (pOP.equals("DocsSign") || pOP.equals("autentica")) {
            com.auth0.jwt.JWTCreator.Builder LvarJWT = JWT.create().withIssuer(pIss.isEmpty() ? "firmadigital" : pIss).withClaim("token", Long.valueOf(pToken)).withClaim("url", ws());
            if (pOP.equals("DocsSign")) {
                String LvarTipo = tipo(pDocs[0]);
                LvarJWT.withClaim("accessToken", AplicacionWeb.accessToken(pIss)).withClaim("tipo", LvarTipo).withClaim("titulo", "Firma de " + new File(pDocs[0]).getName());
                if (LvarTipo.equals("XML")) LvarJWT.withClaim("xml", new String(Files.readAllBytes(new File(pDocs[0]).toPath()), StandardCharsets.UTF_8));
                else LvarJWT.withClaim("pdf", zip(pDocs[0]));
            }
            return LvarJWT.sign(Algorithm.HMAC256(AplicacionWeb.JWT_SECRET));
        } else if (pOP.equals("NOWEB/FIRMAR")) {
            LvarArgs = new String[] { pToken, tipo(pDocs[0]), zip(pDocs), "1", "Firma de prueba" };
        } else if (pOP.equals("check")) {
            LvarArgs = new String[] { pToken, checksum(), "0" };
        } else {
            LvarArgs = new String[] { pToken };
        }
        return URLEncoder.encode(String.join("\u001f", LvarArgs), "UTF-8");
    }

    // Los argumentos de MessageClient para firmar: token, RSA, zip, ver, checksum, tipo, titulo
    public static String[] firmaWeb(String pToken, String... pDocs) throws Exception {
        String LvarZIP = zip(pDocs);
        String LvarSHA = Criptografia.byteArrayToBase64(MessageDigest.getInstance("SHA1").digest((pToken + "," + LvarZIP).getBytes()));
        return new String[] { pToken, AplicacionWeb.rsaPrivada(pToken + ",1," + Tarjeta.ALIAS + "," + LvarSHA), LvarZIP, "1", checksum(), tipo(pDocs[0]), "Firma de prueba" };
    }

    // El JNLP de MessageClient: op sign (con doc), InstallServer o DocSign; token opcional
    public static String jnlp(String pOP, String pDoc, String pToken) throws Exception {
        String LvarToken = pToken != null ? pToken : System.currentTimeMillis() + "";
        String[] LvarArgs = "sign".equals(pOP) ? firmaWeb(LvarToken, pDoc) : new String[] { LvarToken, "-", "-", "0", checksum(), pOP };
        StringBuilder LvarXML = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<jnlp spec=\"1.0+\" codebase=\"" + Tarjeta.urlWeb() + AplicacionWeb.PLUGIN + "\">\n"
                + " <information><title>FirmaDigital</title><vendor>Empresa Ejemplo Ltda.</vendor></information>\n"
                + " <security><all-permissions/></security>\n"
                + " <resources><j2se version=\"1.8+\"/><jar href=\"jnlp/MessageClient.jar\" main=\"true\"/><jar href=\"jnlp/Installer.jar\"/></resources>\n"
                + " <application-desc main-class=\"com.telvenix.firmaDigital.MessageClient\">\n");
        for (String LvarArg : LvarArgs) LvarXML.append("  <argument>").append(LvarArg).append("</argument>\n");
        return LvarXML.append(" </application-desc>\n</jnlp>\n").toString();
    }

    // El puerto que el servicio guardo en sus preferencias; leido del archivo, porque en este proceso
    // Preferences puede tener aun el valor anterior
    public static String puerto() throws Exception {
        String LvarPrefs = new String(Files.readAllBytes(new File(System.getProperty("user.home"), ".java/.userPrefs/com/telvenix/firmaDigital/prefs.xml").toPath()), StandardCharsets.UTF_8);
        java.util.regex.Matcher LvarM = java.util.regex.Pattern.compile("key=\"FirmaDigitalServer.SSLport\" value=\"(\\d+)\"").matcher(LvarPrefs);
        return LvarM.find() ? LvarM.group(1) : "0";
    }

    // Entrega pOP y sus argumentos al servicio en ejecucion y devuelve su respuesta
    public static String enviar(String pOP, String pArgs) throws Exception {
        SSLSocket LvarSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", Integer.valueOf(puerto()));
        try {
            PrintWriter LvarOut = new PrintWriter(LvarSocket.getOutputStream(), true);
            LvarOut.println(pOP);
            LvarOut.println(pArgs);
            BufferedReader LvarIn = new BufferedReader(new InputStreamReader(LvarSocket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder LvarResp = new StringBuilder();
            for (String LvarLinea; (LvarLinea = LvarIn.readLine()) != null;) LvarResp.append(LvarResp.length() > 0 ? "\n" : "").append(LvarLinea);
            return LvarResp.toString();
        } finally {
            LvarSocket.close();
        }
    }
}
