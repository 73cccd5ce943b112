/*
 * Muestra las paginas del PDF por firmar, dibujadas con PDFBox, en la ventana de FirmarMensaje_Ver_XML.
 */
package com.telvenix.firmaDigital;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class FirmarMensaje_Ver_PDF extends FirmarMensaje_Ver_XML {

	public FirmarMensaje_Ver_PDF(JFrame pPrincipal, byte[] pPDF) throws Exception {
		// crearPaginas is static because it must run before the superclass constructor.
		super(pPrincipal, "Documento PDF:", crearPaginas(pPDF));
	}

	/**
	 * Each page is rendered at 72 DPI, one point per pixel, so an A4 page is about 595×842 pixels.
	 * Pages are stacked top to bottom, one label each.
	 */
	private static JPanel crearPaginas(byte[] pPDF) throws Exception {
		JPanel LvarPaginas = new JPanel();
		LvarPaginas.setLayout(new BoxLayout(LvarPaginas, BoxLayout.Y_AXIS));
		PDDocument LvarPDF = PDDocument.load(pPDF);
		try {
			PDFRenderer LvarRenderer = new PDFRenderer(LvarPDF);
			for (int i = 0; i < LvarPDF.getNumberOfPages(); i++)
				LvarPaginas.add(new JLabel(new ImageIcon(LvarRenderer.renderImageWithDPI(i, 72))));
		} finally {
			// Closed even when rendering fails; the images already built no longer need the
			// document.
			LvarPDF.close();
		}
		return LvarPaginas;
	}
}
