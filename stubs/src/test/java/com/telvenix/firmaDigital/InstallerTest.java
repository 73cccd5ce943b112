/*
 * Builds an installer jar from the web application, whose parameters are given as key and value
 * pairs, and runs it in a child process from a chosen folder. The first test deletes the jar and
 * installs from scratch. It checks the reported port, port.txt in lib, the scripts, .profile and
 * the desktop link. A rerun with the same checksum must leave the jar untouched, while an altered
 * jar is reinstalled. Other tests cover a free or occupied port without the web, the DocSign
 * dialog, a bad checksum reported to the web, and the bare served Installer.jar exiting non-zero.
 */
package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.AplicacionWeb;
import com.telvenix.firmaDigital.stubs.Peticion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// The installer that the web application hands out, run as users run it
public class InstallerTest extends Entorno {

    // El jar del Installer con su parametros.txt
    public static File instalador(String... pParametros) throws Exception {
        Map<String, String> LvarP = new HashMap<String, String>();
        for (int i = 0; i < pParametros.length; i += 2) LvarP.put(pParametros[i], pParametros[i + 1]);
        File LvarJar = File.createTempFile("Installer", ".jar", Entorno.HOME);
        FileOutputStream LvarOut = new FileOutputStream(LvarJar);
        AplicacionWeb.crearInstalador(LvarOut, LvarP);
        LvarOut.close();
        return LvarJar;
    }

    public static Process instalar(File pDir, String... pParametros) throws Exception {
        return Entorno.iniciar(pDir, instalador(pParametros).getPath(), "Installer");
    }

    @Test
    public void instalaDesdeLaWebYLuegoSoloInicia() throws Exception {
        Entorno.detener();
        Entorno.JAR.delete();
        String LvarSalida = Entorno.salida(instalar(Entorno.HOME, "token", "161"));
        String LvarPuerto = Peticion.puerto();
        assertTrue(LvarSalida, LvarSalida.contains("port=" + LvarPuerto));
        assertEquals(LvarPuerto, new String(Files.readAllBytes(new File(Entorno.LIB, "port.txt").toPath()), StandardCharsets.UTF_8).trim());
        Entorno.esperarWeb("sendPort 161 OK " + LvarPuerto);
        assertEquals(Peticion.checksum(), Checksum.getChecksum(Entorno.JAR.getPath()));
        for (String LvarScript : new String[] { "Server_Start.sh", "Server_Stop.sh", "Server_Status.sh", "Server_Test.sh", "FirmarArchivo.sh" })
            assertTrue(LvarScript, new File(Entorno.LIB, LvarScript).canExecute());
        assertTrue(new String(Files.readAllBytes(new File(Entorno.HOME, ".profile").toPath())).contains("com.telvenix.firmaDigital.Server"));
        assertEquals(new File(Entorno.HOME, "FirmaDigital/FirmarArchivo.sh").toPath(), Files.readSymbolicLink(new File(Entorno.HOME, "Desktop/FirmarDocs").toPath()));
        Process LvarTest = new ProcessBuilder("bash", new File(Entorno.LIB, "Server_Test.sh").getPath()).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        assertTrue(new String(LvarTest.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("OK, El Servicio Local de FirmaDigital está funcionando correctamente"));

        // El mismo checksum: solo encuentra el servicio, y port.txt sigue en lib/
        long LvarFecha = Entorno.JAR.lastModified();
        new File(Entorno.LIB, "port.txt").delete();
        assertTrue(Entorno.salida(instalar(Entorno.HOME, "token", "162")).contains("port=" + LvarPuerto));
        Entorno.esperarWeb("sendPort 162 OK " + LvarPuerto);
        assertEquals(LvarFecha, Entorno.JAR.lastModified());
        assertTrue(new File(Entorno.LIB, "port.txt").exists());
        assertFalse(new File(Entorno.HOME, "port.txt").exists());

        // Otro checksum: reinstala
        FileWriter LvarOtro = new FileWriter(Entorno.JAR, true);
        LvarOtro.write("x");
        LvarOtro.close();
        Entorno.salida(instalar(Entorno.HOME, "token", "163"));
        Entorno.esperarWeb("sendPort 163 OK");
        assertEquals(Peticion.checksum(), Checksum.getChecksum(Entorno.JAR.getPath()));
    }

    @Test
    public void noWebEnSuPuertoOPuertoOcupado() throws Exception {
        File LvarDir = AplicacionWeb.servido("FirmaDigitalServer.jar").getParentFile();
        ServerSocket LvarLibre = new ServerSocket(0);
        String LvarPuerto = LvarLibre.getLocalPort() + "";
        LvarLibre.close();
        assertTrue(Entorno.salida(instalar(LvarDir, "NOWEB", "1", "port", LvarPuerto)).contains("port=" + LvarPuerto));
        assertTrue(Entorno.servidor("status").contains("Port=" + LvarPuerto));

        ServerSocket LvarOcupado = new ServerSocket(0);
        try {
            Process LvarP = instalar(LvarDir, "NOWEB", "1", "port", LvarOcupado.getLocalPort() + "");
            Entorno.cerrarMensaje();
            assertTrue(Entorno.salida(LvarP).contains("No se puede asignar el Puerto " + LvarOcupado.getLocalPort()));
            assertNotEquals(0, LvarP.exitValue());
        } finally {
            LvarOcupado.close();
        }
    }

    @Test
    public void docSignAbreFirmarArchivoYUnErrorLlegaALaWeb() throws Exception {
        Process LvarP = instalar(Entorno.HOME, "token", "181", "proceso", "DocSign");
        Entorno.teclear("^Firmar Documento$", "", "Escape");
        Entorno.cerrarMensaje();
        LvarP.waitFor();

        LvarP = instalar(Entorno.HOME, "token", "182", "checksum", "0123");
        Entorno.cerrarMensaje();
        Entorno.esperarWeb("sendError 182 OK ERROR: Error de checksum al instalar el Servidor FirmaDigitalServer");
        assertNotEquals(0, LvarP.waitFor());

        // Un jar sin parametros.txt: el error se muestra en su dialogo
        LvarP = Entorno.iniciar(Entorno.HOME, AplicacionWeb.servido("Installer.jar").getPath(), "Installer");
        Entorno.cerrarMensaje();
        assertNotEquals(0, LvarP.waitFor());
    }
}
