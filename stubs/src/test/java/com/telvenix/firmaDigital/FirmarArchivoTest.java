package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.Tarjeta;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

// The FirmarArchivo script that the Installer writes
public class FirmarArchivoTest extends Entorno {

    @BeforeClass
    public static void instalarScripts() throws Exception {
        if (!new File(Entorno.LIB, "FirmarArchivo.sh").exists()) Entorno.salida(InstallerTest.instalar(Entorno.HOME));
    }

    private static Process script() throws Exception {
        return new ProcessBuilder("bash", new File(Entorno.LIB, "FirmarArchivo.sh").getPath()).redirectErrorStream(true).redirectOutput(new File(Entorno.HOME, "FirmarArchivo.log")).redirectInput(new File("/dev/null")).start();
    }

    @Test
    public void firmaPdfYXmlJuntoAlOriginal() throws Exception {
        File LvarDir = Files.createTempDirectory(Entorno.HOME.toPath(), "docs").toFile();
        String[][] LvarCasos = { { "c.pdf", "c-firmado.pdf", "PAdES_BASELINE_LT" }, { "a.xml", "a-firmado.xml", "XAdES_BASELINE_LT" } };
        for (String[] LvarCaso : LvarCasos) {
            File LvarDoc = new File(LvarDir, LvarCaso[0]);
            Files.copy(Entorno.doc(LvarCaso[0]).toPath(), LvarDoc.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Process LvarP = script();
            Entorno.teclear("^Firmar Documento$", LvarDoc.getPath());
            Entorno.pin(Tarjeta.PIN);
            Entorno.cerrarMensaje();
            LvarP.waitFor();
            Entorno.validar(Files.readAllBytes(new File(LvarDir, LvarCaso[1]).toPath()), LvarCaso[2]);
        }
    }

    @Test
    public void cancelarTerminaConError() throws Exception {
        Process LvarP = script();
        Entorno.teclear("^Firmar Documento$", "", "Escape");
        Entorno.cerrarMensaje();
        LvarP.waitFor();
        assertTrue(new String(Files.readAllBytes(new File(Entorno.HOME, "FirmarArchivo.log").toPath())).contains("No se seleccion"));
    }
}
