/*
 * Muestra el documento por firmar, en el estilo de Ver_Licencias: la ventana de firma se oculta y
 * "Regresar" la vuelve a mostrar. FirmarMensaje_Ver_PDF y Ver_Licencias1 usan la misma ventana.
 */
package com.telvenix.firmaDigital;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Viewer that hides the window given as principal and shows a fixed-size scroll pane. Regresar
 * shows the principal again and disposes the viewer.
 */
public class FirmarMensaje_Ver_XML extends JFrame {

	/**
	 * May be null; both the hiding and the restoring are then skipped.
	 */
	private JFrame PvarFormPrincipal = null;

	public FirmarMensaje_Ver_XML(JFrame pPrincipal, String pXML) {
		this(pPrincipal, "Documento XML:", crearTexto(pXML));
	}

	/**
	 * Any component can be shown; it is wrapped in the scroll pane by initComponents.
	 */
	protected FirmarMensaje_Ver_XML(JFrame pPrincipal, String pTitulo, JComponent pContenido) {
		PvarFormPrincipal = pPrincipal;
		initComponents(pTitulo, pContenido);

		this.setLocationRelativeTo(null);
		this.getRootPane().setDefaultButton(btnRegresar);

		if (pPrincipal != null)
			pPrincipal.setVisible(false);
		this.setVisible(true);
	}

	protected static JTextArea crearTexto(String pTexto) {
		JTextArea LvarTexto = new JTextArea(pTexto);
		LvarTexto.setEditable(false);
		// Puts the caret at the start so the view opens at the top of the text.
		LvarTexto.setCaretPosition(0);
		return LvarTexto;
	}

	private void initComponents(String pTitulo, JComponent pContenido) {
		jLabel1 = new javax.swing.JLabel();
		btnRegresar = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane(pContenido);

		// Close requests are ignored and the window is undecorated, so Regresar is its exit.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setAlwaysOnTop(true);
		// Stays usable while an application-modal dialog is open.
		setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setUndecorated(true);
		setResizable(false);
		setType(java.awt.Window.Type.POPUP);

		jLabel1.setFont(new java.awt.Font("Verdana", java.awt.Font.BOLD, 12)); // NOI18N
		jLabel1.setText(pTitulo);

		btnRegresar.setText("Regresar");
		btnRegresar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRegresarActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jLabel1)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(btnRegresar, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGap(15, 15, 15)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(btnRegresar))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 480, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		pack();
	}

	private void btnRegresarActionPerformed(java.awt.event.ActionEvent evt) {
		// The principal is shown before this window is disposed, so one of the two is always
		// visible.
		setVisible(false);
		if (PvarFormPrincipal != null)
			PvarFormPrincipal.setVisible(true);
		dispose();
	}

	private javax.swing.JButton btnRegresar;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JScrollPane jScrollPane1;
}
