/*
 * Prueba el servicio local en ejecucion (script Server_Test): le pide "check" con el checksum del
 * jar instalado (segundo argumento, como lo escribe Checksum.getChkSumPlus) y muestra la respuesta.
 */
package com.telvenix.firmaDigital;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerTest {

    /**
     * args[0] is only printed; args[1] feeds the checksum.
     */
    public static void main(String[] args) throws Exception {
        // The truststore is read from the FirmaDigital lib folder in the user's home.
        String LvarHome = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator;
        System.setProperty("javax.net.ssl.trustStoreType", "jks");
        System.setProperty("javax.net.ssl.trustStore", LvarHome + "FirmaDigitalServer.lib");
        System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");

        System.out.println("\n" + AAA_InstallerVersion.getCopyright() + "\n");
        System.out.println("Servicio Web: " + args[0]);
        // When the preference is missing, the default "0" is used and the connection cannot be
        // made.
        String LvarPort = Server.getPrefs("FirmaDigitalServer.SSLport", "0");
        System.out.println("Port=" + LvarPort);

        SSLSocket LvarSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", Integer.valueOf(LvarPort));
        try {
            PrintWriter LvarOut = new PrintWriter(LvarSocket.getOutputStream(), true);
            BufferedReader LvarIn = new BufferedReader(new InputStreamReader(LvarSocket.getInputStream(), "UTF-8"));
            LvarOut.println("check");
            // One line of three fields separated by U+001F: the time in milliseconds, the checksum
            // of args[1], and "0".
            LvarOut.println(System.currentTimeMillis() + "\u001f" + Checksum.getChkSumMinus(args[1]) + "\u001f0");
            // Only the first line of the reply is read.
            System.out.println(LvarIn.readLine());
        } finally {
            LvarSocket.close();
        }
    }
}
