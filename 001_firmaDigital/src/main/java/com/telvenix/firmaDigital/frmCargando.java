/*
 * Shows a small borderless loading window: an always-on-top frame holding one indeterminate
 * progress bar whose painted text callers can change while work goes on. The constructor sets the
 * look and feel, then builds the layout. setString updates the text and pauses briefly so the
 * change can be drawn.
 */
package com.telvenix.firmaDigital;

import javax.swing.UIManager;

public class frmCargando extends javax.swing.JFrame {
    public frmCargando() {
        // The look and feel is set before initComponents so the bar is created with it; if setting
        // it fails, the error is ignored and the default stays.
        try {
            javax.swing.UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
        
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        jProgressBar1 = new javax.swing.JProgressBar();

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);

        jProgressBar1.setIndeterminate(true);
        jProgressBar1.setString("Cargando FirmaDigital...");
        jProgressBar1.setStringPainted(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Minimum, preferred and maximum width are all tied to 250, so the bar is always 250
        // pixels wide; pack then sizes the frame around it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 250, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }                        
    public void setString(String x) {
        this.jProgressBar1.setString(x);

        repaint();
        doLayout();

        // The one-millisecond sleep lets other threads run and draw the new text; any interruption
        // is ignored.
        try { 
            Thread.sleep( 1 );
        } catch (Exception e) {}
    }

    // Variables declaration - do not modify                     
    private javax.swing.JProgressBar jProgressBar1;
    // End of variables declaration                   
}
