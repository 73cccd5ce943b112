/*
 * Opens FirmarMensaje through mainForServer on its own thread with a ServerLocalResp, then polls
 * every 100 ms, up to 100 times, for the window left in PvarPantalla and for other windows.
 * Components are found by a depth-first search on type and on button or label text, and buttons
 * are clicked on the Swing event thread. The tests walk the Ver XML, Ver PDF and license windows
 * and back, and check that a cancel makes getRespuesta throw the missing-PIN error. They also
 * check that a remembered PIN refills the next window only when kept, that pointing user.home at
 * the documents folder gives the SunPKCS11 error, and the certificate's URLs and printout.
 */
package com.telvenix.firmaDigital;

import com.telvenix.firmaDigital.stubs.Peticion;
import com.telvenix.firmaDigital.stubs.Tarjeta;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// The FirmarMensaje window and its Ver and About windows, run as the service runs it (mainForServer with a ServerLocalResp)
public class VentanasTest extends Entorno {

    // En un hilo propio, como el del servicio: un error muestra su dialogo y lo espera
    static ServerLocalResp abrir(String... pDocs) throws Exception {
        final ServerLocalResp LvarResp = new ServerLocalResp();
        String[] LvarRutas = new String[pDocs.length];
        for (int i = 0; i < pDocs.length; i++) LvarRutas[i] = Entorno.doc(pDocs[i]).getPath();
        final String[] LvarArgs = { "99", Peticion.tipo(pDocs[0]), Peticion.zip(LvarRutas), "1", "Prueba" };
        new Thread(new Runnable() { public void run() {
            try { FirmarMensaje.mainForServer(LvarArgs, LvarResp); } catch (Exception e) { e.printStackTrace(); }
        } }).start();
        return LvarResp;
    }

    // La ventana de firma de esa peticion (mainForServer la deja en PvarPantalla), ya visible
    static FirmarMensaje pantalla(ServerLocalResp pResp) throws Exception {
        for (int i = 0; i < 100 && pResp.PvarPantalla == null; i++) Thread.sleep(100);
        visible(pResp.PvarPantalla);
        return (FirmarMensaje) pResp.PvarPantalla;
    }

    private static void visible(Window pW) throws Exception {
        for (int i = 0; i < 100 && !pW.isShowing(); i++) Thread.sleep(100);
        assertTrue(pW.isShowing());
    }

    private static <T extends Window> T ventana(Class<T> pClase) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window LvarW : Window.getWindows())
                if (pClase.isInstance(LvarW) && LvarW.isShowing()) return pClase.cast(LvarW);
            Thread.sleep(100);
        }
        fail("No se muestra " + pClase.getSimpleName());
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T buscar(Container pC, Class<T> pClase, String pTexto) {
        for (Component LvarC : pC.getComponents()) {
            if (pClase.isInstance(LvarC) && (pTexto == null || pTexto.equals(LvarC instanceof AbstractButton ? ((AbstractButton) LvarC).getText() : LvarC instanceof JLabel ? ((JLabel) LvarC).getText() : null)))
                return (T) LvarC;
            if (LvarC instanceof Container) {
                T LvarT = buscar((Container) LvarC, pClase, pTexto);
                if (LvarT != null) return LvarT;
            }
        }
        return null;
    }

    static void pulsar(Window pW, String pBoton) {
        final AbstractButton LvarB = buscar(pW, AbstractButton.class, pBoton);
        SwingUtilities.invokeLater(new Runnable() { public void run() { LvarB.doClick(); } });
    }

    private static void firmar(FirmarMensaje pF, String pPIN, int pCache) throws Exception {
        buscar(pF, JPasswordField.class, null).setText(pPIN);
        buscar(pF, JComboBox.class, null).setSelectedIndex(pCache);
        pulsar(pF, "Firmar");
    }

    static void cerrarDialogo() throws Exception {
        ventana(JDialog.class).dispose();
    }

    @Test
    public void verDocumentosYLicenciasRegresan() throws Exception {
        ServerLocalResp LvarResp = abrir("a.xml");
        FirmarMensaje LvarF = pantalla(LvarResp);
        pulsar(LvarF, "Ver XML");
        FirmarMensaje_Ver_XML LvarXML = ventana(FirmarMensaje_Ver_XML.class);
        assertTrue(buscar(LvarXML, JTextArea.class, null).getText().contains("<numero>1</numero>"));
        assertFalse(LvarF.isShowing());
        pulsar(LvarXML, "Regresar");
        visible(LvarF);

        final JLabel LvarAbout = buscar(LvarF, JLabel.class, " ? ");
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            LvarAbout.dispatchEvent(new MouseEvent(LvarAbout, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
        } });
        Ver_Licencias LvarLic = ventana(Ver_Licencias.class);
        pulsar(LvarLic, "Otras Licencias");
        Ver_Licencias1 LvarLic1 = ventana(Ver_Licencias1.class);
        assertTrue(buscar(LvarLic1, JTextArea.class, null).getText().contains("Bouncy Castle"));
        pulsar(LvarLic1, "Regresar");
        visible(LvarF);
        pulsar(LvarF, "Cancelar");
        cerrarDialogo();
        try {
            LvarResp.getRespuesta();
            fail();
        } catch (Exception e) {
            assertEquals("ERROR: No se digit\u00f3 el PIN", e.getMessage());
        }

        LvarF = pantalla(abrir("c.pdf"));
        pulsar(LvarF, "Ver PDF");
        FirmarMensaje_Ver_PDF LvarPDF = ventana(FirmarMensaje_Ver_PDF.class);
        assertTrue(buscar(LvarPDF, JLabel.class, null).getIcon().getIconHeight() > 500);
        pulsar(LvarPDF, "Regresar");
        pulsar(LvarF, "Cancelar");
        cerrarDialogo();
    }

    // El PIN recordado llena la siguiente ventana mientras dura; "No Recordar" no lo guarda
    @Test
    public void cacheDelPIN() throws Exception {
        ServerLocalResp LvarResp = abrir("b.xml");
        firmar(pantalla(LvarResp), Tarjeta.PIN, 1);
        LvarResp.getRespuesta();

        LvarResp = abrir("b.xml");
        FirmarMensaje LvarF = pantalla(LvarResp);
        assertEquals(Tarjeta.PIN, new String(buscar(LvarF, JPasswordField.class, null).getPassword()));
        assertEquals(1, buscar(LvarF, JComboBox.class, null).getSelectedIndex());
        firmar(LvarF, Tarjeta.PIN, 0);
        LvarResp.getRespuesta();

        LvarF = pantalla(abrir("b.xml"));
        assertEquals("", new String(buscar(LvarF, JPasswordField.class, null).getPassword()));
        pulsar(LvarF, "Cancelar");
        cerrarDialogo();
    }

    @Test
    public void sinTarjeta() throws Exception {
        String LvarHome = System.getProperty("user.home");
        System.setProperty("user.home", Entorno.DOCS.getPath());
        try {
            ServerLocalResp LvarResp = abrir("a.xml");
            cerrarDialogo();
            LvarResp.getRespuesta();
            fail();
        } catch (Exception e) {
            assertEquals("ERROR: SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11", e.getMessage());
        } finally {
            System.setProperty("user.home", LvarHome);
        }
    }

    // Las llamadas publicas de SmartCard sobre el certificado de la tarjeta
    @Test
    public void urlsEImpresionDelCertificado() throws Exception {
        SmartCard LvarSC = new SmartCard();
        X509Certificate LvarCert = LvarSC.readData(Tarjeta.PIN.toCharArray(), Tarjeta.ALIAS)[0];
        LvarSC.logout();
        String LvarWeb = com.telvenix.firmaDigital.stubs.Tarjeta.urlWeb();
        String[] LvarURLs = SmartCard.getUrls(LvarCert);
        assertEquals(LvarWeb + "/ocsp", LvarURLs[0]);
        assertEquals(LvarWeb + "/ca.cer", LvarURLs[1]);
        assertEquals(LvarWeb + "/crl/ca.crl", LvarURLs[2]);
        assertEquals(null, SmartCard.getCRLurl(Entorno.ca()));

        PrintStream LvarOut = System.out;
        ByteArrayOutputStream LvarBOS = new ByteArrayOutputStream();
        System.setOut(new PrintStream(LvarBOS, true, "UTF-8"));
        try {
            SmartCard.sbPrintCert(Tarjeta.ALIAS, LvarCert);
        } finally {
            System.setOut(LvarOut);
        }
        String LvarTexto = LvarBOS.toString("UTF-8");
        assertTrue(LvarTexto, LvarTexto.contains("checkValidity : OK") && LvarTexto.contains("    1.3.6.1.5.5.7.3.4") && LvarTexto.contains("JUAN PEREZ"));
    }
}
