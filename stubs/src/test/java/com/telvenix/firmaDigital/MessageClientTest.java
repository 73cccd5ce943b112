/*
 * Runs javaws unforked on the web application's JNLP with a query, logging to javaws.log, and
 * checks that sign, InstallServer and DocSign reach the web or their dialog.
 */
package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.AplicacionWeb;
import com.telvenix.firmaDigital.stubs.Tarjeta;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

// MessageClient started by its host, javaws (icedtea-netx), on the JNLP of the web application
public class MessageClientTest extends Entorno {

    // As the README starts it: the argument file gives javaws the module options its version probe misses
    private static Process javaws(String pQuery) throws Exception {
        return new ProcessBuilder("javaws", "-J@/usr/share/icedtea-web/bin/itw-modularjdk.args", "-Xnofork", "-Xtrustall",
                com.telvenix.firmaDigital.stubs.Tarjeta.urlWeb() + AplicacionWeb.PLUGIN + "FirmaDigital.jnlp?" + pQuery)
                .redirectErrorStream(true).redirectOutput(new File(Entorno.HOME, "javaws.log")).start();
    }

    @Test
    public void firmaIniciandoElServicio() throws Exception {
        Entorno.detener();
        Process LvarP = javaws("op=sign&token=191&doc=" + Entorno.doc("a.xml").getPath());
        Entorno.pin(Tarjeta.PIN);
        Entorno.esperarWeb("sendData 191 OK firmado 1");
        Entorno.validar(Entorno.recibido("191-0.xml"), "XAdES_BASELINE_LT");
        LvarP.waitFor();
    }

    @Test
    public void installServerReportaElPuerto() throws Exception {
        Entorno.detener();
        javaws("op=InstallServer&token=201").waitFor();
        Entorno.esperarWeb("sendPort 201 OK " + com.telvenix.firmaDigital.stubs.Peticion.puerto());
        assertTrue(Entorno.servidor("status").contains("en ejecuci"));
    }

    @Test
    public void docSignAbreFirmarArchivo() throws Exception {
        Process LvarP = javaws("op=DocSign&token=211");
        Entorno.teclear("^Firmar Documento$", "", "Escape");
        Entorno.cerrarMensaje();
        LvarP.waitFor();
    }
}
