/*
 * Tests the PIN cache. storePIN saves a PIN with the time chosen in a combo, and setPIN_and_Cache
 * later writes it into an empty password field and moves the combo back to that choice. Setting
 * the private GvarExpira field into the past by reflection shows that an expired PIN is not given
 * back. A later store with No Recordar leaves nothing to give back.
 */
package com.telvenix.firmaDigital;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The PIN kept for the minutes chosen in the signing window's combo
public class CacheTest {

    /**
     * The combo index is the choice: 0 is No Recordar and 1 to 3 are 5, 10 and 15 minutes.
     */
    private static JComboBox combo(int pIndex) {
        JComboBox LvarCbo = new JComboBox(new String[] { "No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos" });
        LvarCbo.setSelectedIndex(pIndex);
        return LvarCbo;
    }

    /**
     * Cache.clearPIN runs before each read, and the tests still expect the stored PIN afterwards,
     * so here it does not remove the cached value. An empty result means nothing was given back.
     */
    private static String siguientePIN(JComboBox pCbo) {
        JPasswordField LvarTxt = new JPasswordField();
        Cache.clearPIN();
        Cache.setPIN_and_Cache(LvarTxt, pCbo);
        return new String(LvarTxt.getPassword());
    }

    @Test
    public void recuerdaPorLosMinutosElegidos() throws Exception {
        Cache.storePIN(new JPasswordField("1234"), combo(2));
        JComboBox LvarCbo = combo(0);
        assertEquals("1234", siguientePIN(LvarCbo));
        // The combo passed at index 0 comes back at index 2, the choice made when the PIN was
        // stored.
        assertEquals(2, LvarCbo.getSelectedIndex());

        // pasado su tiempo se olvida
        java.lang.reflect.Field LvarExpira = Cache.class.getDeclaredField("GvarExpira");
        LvarExpira.setAccessible(true);
        // One millisecond in the past is enough for the next read to treat the PIN as expired.
        LvarExpira.setLong(null, System.currentTimeMillis() - 1);
        assertEquals("", siguientePIN(combo(0)));
    }

    @Test
    public void noRecordarNoLoGuarda() {
        Cache.storePIN(new JPasswordField("1234"), combo(1));
        Cache.storePIN(new JPasswordField("5678"), combo(0));
        assertEquals("", siguientePIN(combo(0)));
    }
}
