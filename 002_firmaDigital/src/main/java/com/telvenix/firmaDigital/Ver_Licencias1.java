/*
 * "Otras Licencias" de Ver_Licencias: las bibliotecas que lleva FirmaDigitalServer.jar y sus licencias.
 */
package com.telvenix.firmaDigital;

import javax.swing.JFrame;

/**
 * Shows a fixed text of the libraries bundled in the server jar, with their versions and licenses.
 * The title, the text from crearTexto and the owner frame are handed to the FirmarMensaje_Ver_XML
 * constructor.
 */
public class Ver_Licencias1 extends FirmarMensaje_Ver_XML {

	public Ver_Licencias1(JFrame pPrincipal) {
		// The versions are typed in here by hand and are not read from the bundled jars, so they
		// must be changed here when a library changes.
		super(pPrincipal, "Otras Licencias:", crearTexto(
				  "Digital Signature Services (DSS) 5.13 - Comision Europea - GNU LGPL 2.1\n"
				+ "Apache PDFBox y FontBox 2.0 - Apache License 2.0\n"
				+ "Apache Santuario XML Security 2.3 - Apache License 2.0\n"
				+ "Apache HttpComponents 5, Commons Codec, Commons Logging - Apache License 2.0\n"
				+ "Bouncy Castle 1.78 - Bouncy Castle License (MIT)\n"
				+ "java-jwt 4.4 - Auth0 - MIT License\n"
				+ "Jackson 2.14, Woodstox 6.5, Guava 32 - Apache License 2.0\n"
				+ "Jakarta XML Binding y Activation - Eclipse Distribution License 1.0\n"
				+ "SLF4J 2.0 - MIT License\n"));
	}
}
