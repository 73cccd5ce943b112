/*
 * Base and helper of the end-to-end tests: the stand-ins (card, web application) before each class and
 * the service stopped after it, the installed lib/ folder in the throwaway home, the programs started
 * as users start them, and xdotool for their windows.
 */
package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.AplicacionWeb;
import com.telvenix.firmaDigital.stubs.Peticion;
import com.telvenix.firmaDigital.stubs.Tarjeta;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class Entorno {
    public static final File HOME = new File(System.getProperty("user.home"));
    public static final File LIB = new File(HOME, "FirmaDigital/lib");
    public static final File JAR = new File(LIB, "FirmaDigitalServer.jar");
    public static final File DOCS = new File(HOME, "docs");

    @BeforeClass
    public static synchronized void preparar() throws Exception {
        new File(HOME, "stubs").mkdirs();
        new File(HOME, "Desktop").mkdirs();
        Tarjeta.preparar();
        AplicacionWeb.iniciar();
        if (!DOCS.exists()) {
            DOCS.mkdirs();
            Files.write(doc("a.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<factura><numero>1</numero><monto>100.00</monto></factura>\n".getBytes(StandardCharsets.UTF_8));
            Files.write(doc("b.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<factura><numero>2</numero><monto>250.00</monto></factura>\n".getBytes(StandardCharsets.UTF_8));
            org.apache.pdfbox.pdmodel.PDDocument LvarPDF = new org.apache.pdfbox.pdmodel.PDDocument();
            LvarPDF.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            LvarPDF.save(doc("c.pdf"));
            LvarPDF.close();
        }
    }

    public static File doc(String pNombre) {
        return new File(DOCS, pNombre);
    }

    // Los archivos de lib/ como los deja el Installer
    public static void instalar() throws Exception {
        LIB.mkdirs();
        for (String LvarF : new String[] { "FirmaDigitalServer.jar", "FirmaDigitalServer.lib" })
            Files.copy(AplicacionWeb.servido(LvarF).toPath(), new File(LIB, LvarF).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Un programa como lo inician los scripts: java -cp <jar> com.telvenix.firmaDigital.<clase>
    public static Process iniciar(File pDir, String pCP, String pClase, String... pArgs) throws Exception {
        List<String> LvarCmd = new ArrayList<String>();
        LvarCmd.add(System.getProperty("java.home") + "/bin/java");
        LvarCmd.add("-cp");
        LvarCmd.add(pCP);
        LvarCmd.add("com.telvenix.firmaDigital." + pClase);
        for (String LvarA : pArgs) LvarCmd.add(LvarA);
        File LvarLog = File.createTempFile(pClase, ".log", HOME);
        Process LvarP = new ProcessBuilder(LvarCmd).directory(pDir).redirectErrorStream(true).redirectOutput(LvarLog).start();
        GvarLogs.put(LvarP, LvarLog);
        return LvarP;
    }

    private static final java.util.Map<Process, File> GvarLogs = new java.util.concurrent.ConcurrentHashMap<Process, File>();

    // Lo que el programa escribio, cuando termina
    public static String salida(Process pP) throws Exception {
        pP.waitFor();
        return new String(Files.readAllBytes(GvarLogs.get(pP).toPath()), StandardCharsets.UTF_8);
    }

    public static String servidor(String... pArgs) throws Exception {
        return salida(iniciar(LIB, JAR.getPath(), "Server", pArgs));
    }

    // El servicio en ejecucion, iniciado como Server_Start si no responde
    public static synchronized void servicio() throws Exception {
        if (!new File(LIB, "FirmaDigitalServer.lib").exists()) instalar();
        if (servidor("status").contains("en ejecuci")) return;
        iniciar(LIB, JAR.getPath(), "Server");
        for (int i = 0; i < 50 && !servidor("status").contains("en ejecuci"); i++) Thread.sleep(200);
    }

    @AfterClass
    public static void detener() throws Exception {
        servidor("stop");
    }

    public static String enviar(String pOP, String... pDocs) throws Exception {
        return Peticion.enviar(pOP, Peticion.argumentos(pOP, System.currentTimeMillis() + "", "", pDocs));
    }

    // --- Ventanas (xdotool en el DISPLAY de la prueba) ---
    public static String xdotool(String... pArgs) throws Exception {
        List<String> LvarCmd = new ArrayList<String>();
        LvarCmd.add("xdotool");
        for (String LvarA : pArgs) LvarCmd.add(LvarA);
        Process LvarP = new ProcessBuilder(LvarCmd).redirectErrorStream(true).start();
        return new String(LvarP.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    // Posicion y tamaño {x, y, alto} de la ventana visible cuyo nombre cumple pNombre (la de firma no
    // tiene titulo: " "); la barra de frmCargando, tan baja, no cuenta
    public static int[] ventana(String pNombre) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (String LvarW : xdotool("search", "--onlyvisible", "--name", pNombre).split("\n")) {
                if (LvarW.isEmpty()) continue;
                java.util.Properties LvarG = new java.util.Properties();
                LvarG.load(new java.io.StringReader(xdotool("getwindowgeometry", "--shell", LvarW)));
                if (!LvarG.containsKey("HEIGHT")) continue; // se cerro mientras tanto
                int[] LvarXYH = { Integer.parseInt(LvarG.getProperty("X")), Integer.parseInt(LvarG.getProperty("Y")), Integer.parseInt(LvarG.getProperty("HEIGHT")) };
                if (LvarXYH[2] > 60) return LvarXYH;
            }
            Thread.sleep(200);
        }
        fail("No aparecio la ventana " + pNombre);
        return null;
    }

    // Un clic en la ventana le da el foco; luego se escribe y se pulsa Enter (su boton por omision)
    public static void teclear(String pNombre, String pTexto) throws Exception {
        teclear(pNombre, pTexto, "Return");
    }

    public static void teclear(String pNombre, String pTexto, String pTecla) throws Exception {
        ventana(pNombre);
        Thread.sleep(2000); // recien mostrada (en una JVM recien iniciada), Java aun la acomoda y no atiende el foco
        int[] LvarXYH = ventana(pNombre);
        int x = LvarXYH[0], y = LvarXYH[1], h = LvarXYH[2];
        xdotool("mousemove", (x + 4) + "", (y + h - 4) + "", "click", "1");
        Thread.sleep(300);
        if (!pTexto.isEmpty()) xdotool("type", "--delay", "20", pTexto);
        xdotool("key", pTecla);
    }

    public static void pin(String pPIN) throws Exception {
        teclear("^ $", pPIN);
    }

    // Cierra el dialogo de mensaje de un programa
    public static void cerrarMensaje() throws Exception {
        teclear("^Message$", "");
    }

    // Los que hayan quedado abiertos, para que no bloqueen las ventanas de la prueba siguiente
    @After
    public void cerrarMensajes() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(500);
            String LvarW = xdotool("search", "--onlyvisible", "--name", "^Message$");
            if (LvarW.isEmpty()) return;
            xdotool("mousemove", "--window", LvarW.split("\n")[0], "4", "4", "click", "1");
            xdotool("key", "Return");
        }
    }

    // --- Lo que recibe la aplicacion web ---
    public static String esperarWeb(String pTexto) throws Exception {
        File LvarLog = new File(AplicacionWeb.carpeta(), "web.log");
        for (int i = 0; i < 600; i++) {
            if (LvarLog.exists())
                for (String LvarL : Files.readAllLines(LvarLog.toPath()))
                    if (LvarL.contains(pTexto)) return LvarL;
            Thread.sleep(200);
        }
        fail("La aplicacion web no recibio " + pTexto);
        return null;
    }

    public static byte[] recibido(String pNombre) throws Exception {
        return Files.readAllBytes(new File(AplicacionWeb.carpeta(), pNombre).toPath());
    }

    // --- Verificaciones ---
    public static X509Certificate ca() throws Exception {
        KeyStore LvarKS = KeyStore.getInstance("PKCS12");
        LvarKS.load(new FileInputStream(new File(Tarjeta.carpeta(), "ca.p12")), Tarjeta.PIN.toCharArray());
        return (X509Certificate) LvarKS.getCertificate("ca");
    }

    // Firma DSS valida, del nivel pedido, por el certificado de la tarjeta
    public static void validar(byte[] pDoc, String pNivel) throws Exception {
        CommonTrustedCertificateSource LvarConfianza = new CommonTrustedCertificateSource();
        LvarConfianza.addCertificate(new CertificateToken(ca()));
        CommonCertificateVerifier LvarCV = new CommonCertificateVerifier();
        LvarCV.setTrustedCertSources(LvarConfianza);
        SignedDocumentValidator LvarV = SignedDocumentValidator.fromDocument(new InMemoryDocument(pDoc));
        LvarV.setCertificateVerifier(LvarCV);
        Reports LvarR = LvarV.validateDocument();
        String LvarId = LvarR.getSimpleReport().getFirstSignatureId();
        assertEquals(pNivel, LvarR.getSimpleReport().getSignatureFormat(LvarId).name());
        assertEquals(Indication.TOTAL_PASSED, LvarR.getSimpleReport().getIndication(LvarId));
        assertTrue(LvarR.getSimpleReport().getSignedBy(LvarId).contains("JUAN PEREZ"));
    }

    public static X509Certificate certificado(byte[] pDER) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pDER));
    }

    // La respuesta NOWEB "OK\n,token,zip(cert),zip(firma)...": la firma de pFirmado verifica con el certificado
    public static String[] verificarRespuesta(String pRespuesta, boolean pSobreSHA256) throws Exception {
        assertTrue(pRespuesta, pRespuesta.startsWith("OK\n,"));
        String[] LvarR = pRespuesta.substring(4).split(",");
        X509Certificate LvarCert = certificado(Criptografia.zipDecompressToByteArray(LvarR[1]));
        LvarCert.verify(ca().getPublicKey());
        byte[] LvarFirmado = (LvarR[0] + (pSobreSHA256 ? "," + LvarR[1] : "")).getBytes();
        if (pSobreSHA256) LvarFirmado = java.security.MessageDigest.getInstance("SHA-256").digest(LvarFirmado);
        Signature LvarSig = Signature.getInstance(LvarCert.getSigAlgName());
        LvarSig.initVerify(LvarCert);
        LvarSig.update(LvarFirmado);
        assertTrue(LvarSig.verify(Criptografia.zipDecompressToByteArray(LvarR[2])));
        return LvarR;
    }
}
