/*
 * Installs lib once before all tests, then drives the service through status, stop, background and
 * shutdown, polling status every 200 ms for up to 50 tries. It checks line requests and HTTPS
 * answers, which must be 202 with an open CORS header, and the DES-encrypted checksum reply. It
 * also checks that ServerTest accepts the right checksum and rejects a wrong one.
 */
package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.Peticion;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The service started, asked and stopped as users do
public class ServidorTest extends Entorno {

    @BeforeClass
    public static void instalarLib() throws Exception {
        Entorno.instalar();
    }

    private static String puerto() throws Exception {
        return Peticion.puerto();
    }

    private static void esperar(String pEstado) throws Exception {
        for (int i = 0; i < 50 && !Entorno.servidor("status").contains(pEstado); i++) Thread.sleep(200);
        assertTrue(Entorno.servidor("status").contains(pEstado));
    }

    @Test
    public void iniciaConSuPuertoYSeDetiene() throws Exception {
        Entorno.servicio();
        String LvarPuerto = puerto();
        String LvarStatus = Entorno.servidor("status");
        assertTrue(LvarStatus, LvarStatus.contains("El Servicio está en ejecución") && LvarStatus.contains("Port=" + LvarPuerto));

        assertTrue(Entorno.servidor("stop").contains("Stopping..."));
        esperar("El Servicio está apagado");

        // background: arranca desacoplado, en el puerto guardado
        Entorno.servidor("background");
        esperar("Port=" + LvarPuerto);

        assertEquals("Stopping...", Entorno.enviar("NOWEB/SHUTDOWN"));
        esperar("apagado");
    }

    @Test
    public void operacionesPorLineasYPorHTTPS() throws Exception {
        Entorno.servicio();
        String LvarChecksum = Peticion.checksum();
        assertEquals("OK", Entorno.enviar("ping"));
        assertEquals("OK", Entorno.enviar("NOWEB/PING"));
        assertEquals("OK, El Servicio Local de FirmaDigital está funcionando correctamente", Entorno.enviar("check"));
        assertEquals("OK," + Criptografia.DES_encryptWithPassword(LvarChecksum, "FD123"), Peticion.enviar("NOWEB/CHKSUM", "123\u001f" + LvarChecksum));
        assertEquals("OK," + Criptografia.DES_encryptWithPassword(LvarChecksum, "FD123"), Peticion.enviar("check", "123\u001f" + LvarChecksum + "\u001f1"));
        assertEquals("El Checksum no corresponde", Peticion.enviar("check", "123\u001f0123\u001f0"));
        assertEquals("Formato incorrecto, operación no es válida 'foo'", Entorno.enviar("foo"));

        assertEquals("OK", https("/FirmaDigitalServer?OP=ping&data=x"));
        assertEquals("OK, El Servicio Local de FirmaDigital está funcionando correctamente", https("/FirmaDigitalServer?OP=check&data=1%1F" + LvarChecksum + "%1F0"));
        assertTrue(https("/otro?OP=ping").startsWith("Formato incorrecto"));
    }

    private static String https(String pPath) throws Exception {
        HttpsURLConnection LvarConn = (HttpsURLConnection) new URL("https://localhost:" + puerto() + pPath).openConnection();
        assertEquals(202, LvarConn.getResponseCode());
        assertEquals("*", LvarConn.getHeaderField("Access-Control-Allow-Origin"));
        InputStream LvarIn = LvarConn.getInputStream();
        return new String(LvarIn.readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    // Server_Test: ServerTest <url del WS> <getChkSumPlus(checksum)>
    @Test
    public void serverTestPruebaElChecksum() throws Exception {
        Entorno.servicio();
        String LvarBien = Entorno.salida(Entorno.iniciar(Entorno.LIB, Entorno.JAR.getPath(), "ServerTest", Peticion.ws(), Checksum.getChkSumPlus(Peticion.checksum())));
        assertTrue(LvarBien, LvarBien.contains("OK, El Servicio Local de FirmaDigital está funcionando correctamente"));
        String LvarMal = Entorno.salida(Entorno.iniciar(Entorno.LIB, Entorno.JAR.getPath(), "ServerTest", Peticion.ws(), Checksum.getChkSumPlus("0123")));
        assertTrue(LvarMal, LvarMal.contains("El Checksum no corresponde"));
    }
}
