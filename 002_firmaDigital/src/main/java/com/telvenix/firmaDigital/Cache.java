/*
 * Recuerda el PIN en la memoria del servicio por los minutos elegidos en el combo de la ventana de
 * firma: 0 "No Recordar", 1 "Por 5 minutos", 2 "Por 10 minutos", 3 "Por 15 minutos".
 */
package com.telvenix.firmaDigital;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

public class Cache {
    private static char[] GvarPIN = null;
    private static int GvarIndex = 0;
    private static long GvarExpira = 0;

    // Olvida el PIN cuyo tiempo ya paso
    public static synchronized void clearPIN() {
        if (System.currentTimeMillis() >= GvarExpira) {
            GvarPIN = null;
            GvarIndex = 0;
        }
    }

    // Guarda el PIN por los minutos elegidos en el combo
    public static synchronized void storePIN(JPasswordField pTxt, JComboBox pCbo) {
        GvarIndex = pCbo.getSelectedIndex();
        GvarPIN = GvarIndex > 0 ? pTxt.getPassword() : null;
        GvarExpira = System.currentTimeMillis() + GvarIndex * 5 * 60000L;
    }

    // Llena el PIN y el combo con un PIN que aun esta en tiempo
    public static synchronized void setPIN_and_Cache(JPasswordField pTxt, JComboBox pCbo) {
        if (GvarPIN == null || System.currentTimeMillis() >= GvarExpira) return;
        pTxt.setText(new String(GvarPIN));
        pCbo.setSelectedIndex(GvarIndex);
    }
}
