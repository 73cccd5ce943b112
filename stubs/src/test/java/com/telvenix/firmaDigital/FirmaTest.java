package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.Peticion;
import com.telvenix.firmaDigital.stubs.Tarjeta;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Signing and authentication through the running service, the PIN typed in its window as a user does
public class FirmaTest extends Entorno {
    private static final ExecutorService GvarHilos = Executors.newCachedThreadPool();

    @BeforeClass
    public static void iniciar() throws Exception {
        Entorno.servicio();
    }

    private static Future<String> pedir(final String pOP, final String pToken, final String pIss, final String... pDocs) {
        return GvarHilos.submit(new Callable<String>() {
            public String call() throws Exception {
                return Peticion.enviar(pOP, Peticion.argumentos(pOP, pToken, pIss, pDocs));
            }
        });
    }

    private static String nowebFirmar(String... pDocs) throws Exception {
        Future<String> LvarResp = pedir("NOWEB/FIRMAR", System.currentTimeMillis() + "", "", pDocs);
        Entorno.pin(Tarjeta.PIN);
        return LvarResp.get(120, TimeUnit.SECONDS);
    }

    @Test
    public void nowebFirmaXmlPdfYArreglo() throws Exception {
        String[] LvarR = Entorno.verificarRespuesta(nowebFirmar(Entorno.doc("a.xml").getPath()), true);
        assertEquals("XML", LvarR[3]);
        Entorno.validar(Criptografia.zipDecompressToByteArray(LvarR[4]), "XAdES_BASELINE_LT");

        LvarR = Entorno.verificarRespuesta(nowebFirmar(Entorno.doc("c.pdf").getPath()), true);
        assertEquals("PDF", LvarR[3]);
        Entorno.validar(Criptografia.zipDecompressToByteArray(LvarR[4]), "PAdES_BASELINE_LT");

        LvarR = Entorno.verificarRespuesta(nowebFirmar(Entorno.doc("a.xml").getPath(), Entorno.doc("b.xml").getPath()), true);
        String[] LvarDocs = LvarR[4].substring("ARRAY:".length()).split("\u001e");
        assertEquals(2, LvarDocs.length);
        for (String LvarDoc : LvarDocs) Entorno.validar(Criptografia.zipDecompressToByteArray(LvarDoc), "XAdES_BASELINE_LT");
        assertTrue(Criptografia.zipDecompressToString(LvarDocs[1]).contains("<numero>2</numero>"));

        // Con un arreglo la ventana no ofrece "Ver", aunque args[3] sea "1" (aqui como la abre el servicio)
        FirmarMensaje LvarF = VentanasTest.pantalla(VentanasTest.abrir("a.xml", "b.xml"));
        assertFalse(VentanasTest.buscar(LvarF, javax.swing.AbstractButton.class, "Ver XML").isVisible());
        VentanasTest.pulsar(LvarF, "Cancelar");
        VentanasTest.cerrarDialogo();
    }

    // sign/MSG y DocsSign: la aplicacion web recibe initTokenJWS y sendData, los verifica y guarda lo firmado
    @Test
    public void firmaWebYPorJWT() throws Exception {
        String[][] LvarCasos = { { "sign", "", "a.xml", "XAdES_BASELINE_LT" }, { "MSG", "", "c.pdf", "PAdES_BASELINE_LT" },
                { "DocsSign", "rxFirmaInterno", "a.xml", "XAdES_BASELINE_LT" }, { "DocsSign", "otroEmisor", "c.pdf", "PAdES_BASELINE_LT" } };
        for (String[] LvarCaso : LvarCasos) {
            String LvarToken = System.currentTimeMillis() + "";
            assertEquals("OK", pedir(LvarCaso[0], LvarToken, LvarCaso[1], Entorno.doc(LvarCaso[2]).getPath()).get(60, TimeUnit.SECONDS));
            Entorno.esperarWeb("initTokenJWS " + LvarToken + " OK");
            Entorno.pin(Tarjeta.PIN);
            Entorno.esperarWeb("sendData " + LvarToken + " OK firmado 1");
            Entorno.validar(Entorno.recibido(LvarToken + "-0" + LvarCaso[2].substring(1)), LvarCaso[3]);
        }
    }

    @Test
    public void autenticacionNowebLoginYAutentica() throws Exception {
        Future<String> LvarResp = pedir("NOWEB/AUTENTICAR", "4242", "");
        Entorno.pin(Tarjeta.PIN);
        assertEquals("4242", Entorno.verificarRespuesta(LvarResp.get(60, TimeUnit.SECONDS), false)[0]);

        for (String LvarOP : new String[] { "login", "autentica" }) {
            String LvarToken = System.currentTimeMillis() + "";
            assertEquals("OK", pedir(LvarOP, LvarToken, "").get(60, TimeUnit.SECONDS));
            Entorno.pin(Tarjeta.PIN);
            Entorno.esperarWeb("sendData " + LvarToken + " OK autenticado");
        }
    }

    // Un PIN vacio no hace nada; un PIN incorrecto llega como error al que pidio la firma y a la aplicacion web, con su token
    @Test
    public void pinVacioEIncorrecto() throws Exception {
        Future<String> LvarResp = pedir("NOWEB/FIRMAR", "77", "", Entorno.doc("a.xml").getPath());
        Entorno.pin("");
        Thread.sleep(1000);
        Entorno.pin("9999");
        assertEquals("java.lang.Exception: ERROR: PIN incorrecto", LvarResp.get(60, TimeUnit.SECONDS));
        Entorno.cerrarMensaje();

        for (String LvarOP : new String[] { "login", "DocsSign" }) {
            String LvarToken = System.currentTimeMillis() + "";
            pedir(LvarOP, LvarToken, "rxFirmaInterno", Entorno.doc("a.xml").getPath()).get(60, TimeUnit.SECONDS);
            Entorno.pin("9999");
            Entorno.cerrarMensaje();
            Entorno.esperarWeb("sendError " + LvarToken + " OK ERROR: PIN incorrecto");
        }
    }

    // FirmarMensaje.main(token tipo zipdoc): firma y escribe su respuesta
    @Test
    public void firmarMensajeMainImprimeLaRespuesta() throws Exception {
        Process LvarP = Entorno.iniciar(Entorno.LIB, Entorno.JAR.getPath(), "FirmarMensaje", "555", "XML", Peticion.zip(Entorno.doc("b.xml").getPath()));
        Entorno.pin(Tarjeta.PIN);
        String LvarSalida = Entorno.salida(LvarP);
        assertTrue(LvarSalida, LvarSalida.contains("\n555,H4sI"));
    }
}
