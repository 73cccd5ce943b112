/*
 * Firma un archivo PDF o XML elegido por el usuario: lo firma en la ventana de FirmarMensaje (modo
 * servidor, con un ServerLocalResp) y guarda la copia firmada junto al original, <nombre>-firmado.<ext>.
 */
package com.telvenix.firmaDigital;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FirmarArchivo {

    /**
     * Picks a file, signs it through FirmarMensaje with a local ServerLocalResp, writes the signed
     * copy, and ends the process with 0, or with -1 on any failure.
     */
    public static void main(String[] args) {
        try {
            try {UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());} catch(Exception ex) { }
            JFileChooser LvarChooser = new JFileChooser();
            LvarChooser.setDialogTitle("Firmar Documento");
            LvarChooser.setFileFilter(new FileNameExtensionFilter("Documentos PDF o XML", "pdf", "xml"));
            // Cancelling the chooser ends as "ERROR: No se seleccionó el documento a firmar" with
            // exit code -1.
            if (LvarChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) throw new Exception("No se seleccion\u00f3 el documento a firmar");

            File LvarFile = LvarChooser.getSelectedFile();
            String LvarName = LvarFile.getName();
            // The extension after the last dot, upper-cased as the type: "acta.pdf" gives "PDF".
            String LvarExt = LvarName.substring(LvarName.lastIndexOf('.') + 1);
            String LvarTipo = LvarExt.toUpperCase();
            byte[] LvarDoc = Files.readAllBytes(LvarFile.toPath());

            ServerLocalResp LvarResp = new ServerLocalResp();
            // The token is the current time in milliseconds, and the document goes GZIP-compressed
            // and base64-encoded.
            FirmarMensaje.mainForServer(new String[] { System.currentTimeMillis() + "", LvarTipo, Criptografia.zipCompress(LvarDoc), "1", "Firmar " + LvarName }, LvarResp);
            // token,zip(cert),zip(firma),tipo,signedZIP
            String[] LvarRespuesta = LvarResp.getRespuesta().split(",");

            // Written next to the original: "acta.pdf" becomes "acta-firmado.pdf".
            File LvarFirmado = new File(LvarFile.getParentFile(), LvarName.substring(0, LvarName.lastIndexOf('.')) + "-firmado." + LvarExt);
            Files.write(LvarFirmado.toPath(), Criptografia.zipDecompressToByteArray(LvarRespuesta[4]));
            System.out.println(LvarFirmado);
            JOptionPane.showMessageDialog(null, "Documento firmado: " + LvarFirmado);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            // Same prefix rule as the signing windows: "ERROR: " is added unless the message
            // already starts with ERROR.
            JOptionPane.showMessageDialog(null, e.getMessage() != null && e.getMessage().startsWith("ERROR") ? e.getMessage() : "ERROR: " + e.getMessage());
            System.exit(-1);
        }
    }
}
