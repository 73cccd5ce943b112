/*
 * Installs, starts and talks to a local signing server for a client launched through JNLP. main
 * URL-encodes its arguments and builds the web service URL from the JNLP code base. It reinstalls
 * the server JAR by download when it is missing or its checksum differs from args[4]. Then it
 * either launches the signing class, reports the server port to the service, or forwards the
 * arguments over a TLS socket on localhost. The static fields (token, service URL, JAR path, port,
 * socket and streams, OS tag) are shared by all helpers, so getWS must run before any doHTTP or
 * doDownload call, and PvarOS must be set before scripts or desktop paths are built.
 */
package com.telvenix.firmaDigital;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

public class MessageClient {

    /**
     * Progress window created in main; doDownload shows it and updates its text, and
     * sendErrorAndExit hides it before showing the error dialog.
     */
    private static frmCargando PvarCargando = null;
    /**
     * Preferences node for this package, read and written under the keys FirmaDigitalServer.Path,
     * FirmaDigitalServer.SSLport, FirmaDigitalServer.SSL and MessageServer.port.
     */
    private static Preferences GvarPrefs;
    /**
     * Token taken from args[0] after URL-encoding, so it is appended to query strings without
     * further encoding.
     */
    private static String       PvarTKN  = "";
    /**
     * Service endpoint built by getWS; doDownload derives file URLs from it by replacing
     * "/sign.cfc", and main sends its bytes as hex in the socket message.
     */
    private static String       PvarWS   = "";
    /**
     * Installed server JAR path; the value "*" read from preferences means no install was ever
     * recorded.
     */
    private static String       PvarPathJAR   = "";
    /**
     * Server TLS port kept as text; "0" means no server answered, and the launch logic tests for
     * exactly that value.
     */
    private static String       PvarSPort   = "";
    /**
     * Socket and its two streams are reused by ping, stop and main; each user opens them again and
     * closes them itself.
     */
    private static SSLSocket    PvarSocket;
    private static BufferedReader PvarIn ;
    private static PrintWriter    PvarOut;
    /**
     * One of "WIN", "MAC" or "LNX", set once in main and used to choose script extensions, startup
     * handling and desktop lookup.
     */
    private static String       PvarOS;

    /**
     * getDesktopPath runs this command and takes the text after the REG_SZ marker as the desktop
     * folder.
     */
    private final static String   REGQUERY_UTIL    = "reg query ";
    private final static String   REGSTR_TOKEN     = "REG_SZ";
    private final static String   DESKTOP_FOLDER_CMD    = REGQUERY_UTIL +
                    "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\"" +
                    " /v DESKTOP";

    /**
     * On the socket path args[0] to args[6] are read, so at least seven arguments are needed
     * there; the DocSign and InstallServer checks need only more than five.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0) {
                // With no arguments, a fixed built-in list split on single spaces is used instead.
                args = "1489702261519 4B469242020A3BD0A07CC412AE8FCA8D21137633F75A7E2DA4A141B1BC440A506363D033FACB8A9A58412825244FA540990E33F301A8FC635CA15F1B747973DFF611DD0C2EF3B2E1CAC0C534B5D63B9AD07DBB686CB913BACD84E3785556A680446892D878D2C4C56DACDCCC181038436D3E1510AD11C23E1503C8DEC0E0A4D6 H4sIAAAAAAAAAO1ZS2/jNhA+O79CyN0RJcu2Emi1oEnaZiqJLiUZ2FyMok2LBdIs0EWL/vwORb0tSkq3OSxQn8Lh943IeZHDBB///v3F+uv5j6+fv7x+uHXu0K31/Przl18+v/724TbP9kv/9mN4E1BB8pglmQhvrN5vEUQRPrNw46zuA1v/fQVSv0BIfmBJ6AR2+dcw7JBzGqIN2WOyXy/JjtGlf083S+rvEdveb9Zoh5x7QgO7QA4rSfKYiCRlJM/4WZSL6wmNzDOTKRfFSlsjA/ySiAxLLkK0RY7voPW9D7RaOsgaVrW/iEzIA455YWnHW6LV0kXONrB7U8P8YxeEnAfXe0AosI9z2OSS8ZOIxZmXsBNDq8C+Er9hQ+RCIpyyHRBDS6lqhkaCoPwgWoxmbLJ/MbnebH1t+BHsSYoTZ4VfMMlyHA3jWubgFPYM2BCpn1OZoxab+cmlAPE9J5goqOOs/RVar7dqkb05sxp6wScWRZwKRwGf8niHqQjsnnyOAlcBT7JHd6foiYh3krU+bhU6rJhFOPlkEcnTjCfYev3z5UUpbvDTWh9zySknyhu2wWf2TKcFB4nPGGoUS8ObxRDCoL/NG1aMJQZnYcN8B2OGmBZQaXhrrrR4b0yZivmGzGk+pqIfNtvLByWZIB5U0NTMorDUoglqLKDuKJzrInSnClpLZvaJPe6UZt7k+HJvEB/Fot1mu0pkquE84QTqvrNpV+9SaOKcWUKq+opcTXSRIrZnTKsEWzCKtWHd0jhKMIyPte3CNVKWrEbDWHo5RfhJGHLTUGSxzFhaZZXZP2NOL7WMBgZcPLQ3NLQbkDPoLQ1FNR4q8TM0dGp56CyRu4JzG5KqV+YNRanecKugh49c1aOnTpWfz3fDFCeUd4r8CHtRV+MwhiKLrUeBf8yhojfFfBa7quWGYOlwyIURfuaRtvlW2bwUTHAVNcGQSgmGfWE6/jE4PMbj4D1i0P3mGFx9Wwyulg5yls7K87zNvw9C+w0BN4ZtAmQeqgqjMCUCarMVMZzy5GARkWbYkrALKxWEQ32jFk5EwuNWoNbk+SE4Ga7/h9yQhqGQQ+56hb7nkPuBJ0yy7PsOsMGf6W4946wOKFy+o8jwRbAiziA1JTSXalUL/VNdNJOiEtftd0vWg7IUOokslxhuea5bgRtpDc+gGYWeIBNERKIEd2U1dC8ifoXtCWtwlMN9sNMnwzEKh2HKAvt6rvkGI0ds7tuvZmviUUhs6tf7U42t6reGpXpsWJavDdVbQ4myuz4xhlIBO7MjJ3k0EtKLAG6BBNedgh6NFzK4SgAmxk8UskcPxgkESykIgwtImELuJZZnnXImM5xCaWrmaksQnLGDUCKcZ8X7RKSAlXDiY+B5GcI+Mla0w3pc6z5jGGaS73JtVw/5qLgt9yemtnSCtIaMDtdqadVgpGOZ6RDtuFZjPOa7Vi1Wr1jVLbcnbkVYceOb0+tXl0Pztxmc2VTomx2FXBYJDJTB2xPjRqwPpWathNE8whZllp4Ao0IJuMZNGbpjwHL7xURdEBW4ibjxdnAxeNJMNYRG1syW0MAfaQoNDENbaEA3jWGn5EycJLbxKAlgN1DuU62vHIXGZ8XS663dVRIDJbmUKl0geJ46XyqJ6Rv4oOyMW21hJTE+3xKcEMgU2nd2IzdQjx3qg+OUz7aTxLjahbf2tndbV3lu3HjxBUqq0uj6K39TvqfUQiNpJ6HKhh5wFFqPjO7RoVYtpDFgV26kS3aAOlMxC/fWIiMJk6xNKIbDWEy5vmyFsPNmMAyWDJoPyVIR/vrTy9fnwG4E899E4NLCVakceUE0cjur0Wqm735FrSqghUV8XanmcaeVx5cTPhSh6vsQPyogSsEcro4dtywzejTNs+cs/90M6LyTAd3Npsrat1uwk4v/kQUXC0MA26MRfF3P7TLJqz/SMDjiT53U64wDQXIJSQXy8i84Lep/Ov4DC4Cu4accAAA= 1 029F679F2FC70AB53BD8F8068078B029 DocSign Firme lo que quiera".split(" ");
            }
            // Each argument is URL-encoded so it can go straight into query strings and into the
            // separator-joined socket line; for example "a b" becomes "a+b" and "/" becomes "%2F".
            for (int i = 0; i < args.length; i++) {
                args[i] = URLEncoder.encode(args[i], "UTF-8");
            }
            PvarTKN = args[0];
            GvarPrefs = Preferences.userNodeForPackage(MessageClient.class);
            // Windows is tested first, then Mac or Darwin; every other os.name takes the Linux
            // path.
            if(System.getProperty("os.name").contains("Windows")) {
                PvarOS = "WIN";
            } else if(System.getProperty("os.name").contains("Mac") ||
                      System.getProperty("os.name").contains("Darwin"))      {
                PvarOS = "MAC";
            } else {
                PvarOS = "LNX";
            }
            // Created before getWS and any download, because later steps and error handling call
            // methods on it.
            PvarCargando = new frmCargando();
            PvarCargando.setLocationRelativeTo(null);

            getWS();

            // The init call is made only with more than five arguments and when neither args[1]
            // nor args[5] is "DocSign"; a reply that does not start with "OK" throws into the
            // outer catch.
            if(args.length > 5 &&
               !(args[1].equals("DocSign") || (args[5].equals("DocSign")))) {
                //Solo si no se va a hacer una Firma
                doHTTP(PvarWS + "?METHOD=initTokenJWS_init&token=" + PvarTKN, true );
            }

            PvarPathJAR = GvarPrefs.get("FirmaDigitalServer.Path","*");
            // Reinstall when no path is recorded, the file is gone, or its checksum differs from
            // args[4]; short-circuiting means the checksum is computed only for an existing file.
            if(PvarPathJAR.equals("*") ||
               !new File(PvarPathJAR).exists() ||
               !Checksum.getChecksum(PvarPathJAR).equals(args[4])) {
                //No instalado o checksum distinto ... Instalar el Server
                FirmaDigitalServer_Install();
                // Install replaces PvarPathJAR with the path under the user home, so both checks
                // apply to the newly downloaded file.
                if(!new File(PvarPathJAR).exists()) {
                    sendErrorAndExit("No ha sido instalado el Servidor FirmaDigitalServer");
                }
                if(!Checksum.getChecksum(PvarPathJAR).equals(args[4])) {
                    sendErrorAndExit("Error de checksum al instalar el Servidor FirmaDigitalServer");
                }
            }

            // Signing mode starts FirmarArchivo from the installed JAR in a separate JVM with the
            // running java binary and exits at once without waiting, so the server and socket
            // steps never run.
            if(args.length > 5 &&
               ((args[1].equals("DocSign") || (args[5].equals("DocSign")) )) ) {
                //Ejecutar FirmarArchivo localmente
                new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                   "-cp" ,
                                   PvarPathJAR,
                                   "-Djava.net.useSystemProxies=true",
                                   "com.telvenix.firmaDigital.FirmarArchivo"
                                   ).start();
                System.exit(0);
            }

            // After the ping, PvarSPort is "0" when no port is stored, the connection fails, or
            // the reply is not "OK".
            FirmaDigitalServer_Ping();
            if(PvarSPort.equals("0")) {
                //No esta ejecutándose lanzarlo
                try {
                    // Start polls for the published port for about five seconds; a launch failure
                    // ends the run through sendErrorAndExit.
                    FirmaDigitalServer_Start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendErrorAndExit(ex.getMessage());
                }
                if(PvarSPort.equals("0")) {
                    //habiendolo lanzado sigue sin operar
                    sendErrorAndExit("No se está ejecutando el FirmaDigitalServer");
                }
            }
System.out.println("port=" + PvarSPort);
            // InstallServer mode only reports the live port to the service and sets the SSL flag
            // in preferences, then exits without sending a message to the server.
            if(args.length > 5 && args[5].equals("InstallServer")) {
                //No ejecutar la Firma
                try {
                    doHTTP(PvarWS + "?METHOD=sendPort&token=" + PvarTKN + "&port=" + PvarSPort,true);
                    GvarPrefs.put("FirmaDigitalServer.SSL", "1");
                } catch(Exception e){
                    e.printStackTrace();
                    sendErrorAndExit(e.getMessage());
                }
                System.exit(0);
            }

            try {
                PvarSocket = null;
                PvarIn = null ;
                PvarOut = null;
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // Integer.valueOf throws NumberFormatException for a non-numeric stored port,
                // which reaches the outer catch and becomes an error dialog.
                PvarSocket = (SSLSocket) f.createSocket("localhost",Integer.valueOf(PvarSPort));
                PvarSocket.startHandshake();

        // The writer autoflushes on println, so each line below reaches the server as soon as it
        // is written.
        PvarIn = new BufferedReader(new InputStreamReader(PvarSocket.getInputStream())) ;
        PvarOut = new PrintWriter(PvarSocket.getOutputStream(), true);
    //Se envía por el Socket
    PvarOut.println("MSG");
    // After the "MSG" command line, one line holds the seven arguments joined by char 31;
    // URL-encoding turns any raw char 31 in an argument into "%1F", so the separator stays unique.
    // The service URL goes last as hex, e.g. "ab" becomes "6162".
    PvarOut.println(
                    args[0 ] + (char)31 + //tkn
                    args[1 ] + (char)31 +
                    args[2 ] + (char)31 +
                    args[3 ] + (char)31 +
                    args[4 ] + (char)31 + //checksum
                    args[5 ] + (char)31 +
                    args[6 ] + (char)31 +
                    byteArrayToHexString(PvarWS.getBytes())
                    );
    // Blocks until the server answers one line; the reply text is not checked, but reading it
    // keeps the connection open until the message has been handled.
    PvarIn.readLine() ;
            } finally {
                // The finally block closes whatever was opened, even when the handshake or the
                // read fails.
                if(PvarOut    != null) PvarOut.close();
                if(PvarIn     != null) PvarIn.close();
                if(PvarSocket != null) PvarSocket.close();
            }

            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }
    }

    /**
     * Adds the "ERROR: " prefix unless the text already starts with "ERROR"; a null message
     * becomes "ERROR: null".
     */
    private static void sendErrorAndExit(String pMSG) {
        String LvarMSG ;
        if(pMSG != null && pMSG.startsWith("ERROR")) {
            LvarMSG = pMSG;
        } else {
            LvarMSG = "ERROR: " + pMSG;
        }
        // The dialog is modal, so the error is reported to the service only after the user
        // dismisses it; a failed report is just printed, and the exit code is always -1.
        PvarCargando.setVisible(false);
        JOptionPane.showMessageDialog(null, LvarMSG);
        try {
            // Only the free-text message is encoded here; the token was already encoded in main.
            doHTTP(PvarWS + "?METHOD=sendError&token=" + PvarTKN + "&MSG=" + URLEncoder.encode(LvarMSG,"UTF-8"), true );
        } catch(Exception e1) {
            e1.printStackTrace();
        }
        System.exit(-1);
    }



    /**
     * Returns the whole response body with lines joined by "\n". Any body not starting with "OK"
     * (case-sensitive) is thrown as an Exception whose message is that body, which lets server
     * error text reach sendErrorAndExit.
     */
    public static String doHTTP(String pURL, boolean pGet)  throws Exception {
        HttpURLConnection LvarConn = null;
        BufferedReader br = null;
        OutputStream os = null;
        OutputStreamWriter ow = null;
        ByteArrayInputStream bis = null;
        try {
            if(pGet) {
                URL LvarURL = new URL(pURL);
                LvarConn = (HttpURLConnection) LvarURL.openConnection();
                LvarConn.setReadTimeout(10000);
                LvarConn.setRequestProperty     ("Connection", "keep-alive");
                LvarConn.setRequestProperty     ("Cache-Control", "max-age=0");
                LvarConn.setRequestProperty     ("Upgrade-Insecure-Requests", "1");
                LvarConn.setRequestProperty     ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
                LvarConn.setRequestProperty     ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                LvarConn.setRequestProperty     ("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
                LvarConn.setRequestProperty     ("Content-Type","text/html;charset=UTF-8");
                LvarConn.setRequestMethod("GET");
            } else {
                //FORM
                String[] LvarUrlArray  = pURL.split("\\?");
                // For POST the URL must contain a "?", because element 1 of the split is read as
                // the form body; text after a second "?" is dropped.
                pURL = LvarUrlArray[0];
                String LvarParams = LvarUrlArray[1];
                URL LvarURL = new URL(pURL);
                LvarConn = (HttpURLConnection) LvarURL.openConnection();
                LvarConn.setReadTimeout(10000);
                LvarConn.setDoInput(true);
                LvarConn.setDoOutput(true);
                LvarConn.setUseCaches(false);

                LvarConn.setRequestProperty     ("Connection", "keep-alive");
                LvarConn.setRequestProperty     ("Cache-Control", "max-age=0");
                LvarConn.setRequestProperty     ("Upgrade-Insecure-Requests", "1");
                LvarConn.setRequestProperty     ("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
                LvarConn.setRequestProperty     ("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                LvarConn.setRequestProperty     ("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
                LvarConn.setRequestProperty     ("Content-Type","application/x-www-form-urlencoded");
                // The header carries the character count of the parameters, while the body below
                // is written as UTF-8 bytes.
                LvarConn.setRequestProperty     ("Content-Length", Integer.toString(LvarParams.length()));
                LvarConn.setRequestMethod("POST");
                // Getting the output stream already opens the connection, so the body is fully
                // written before connect() and the response read.
                os = LvarConn.getOutputStream();
                bis = new ByteArrayInputStream(LvarParams.getBytes("UTF-8"));
                byte[] buffer = new byte[4000];
                int bytesRead;
                while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    os.write(buffer, 0, bytesRead);
                }
                bis.close();
                bis = null;
                os.close();
                os = null;
            }
            LvarConn.connect();
            br = new BufferedReader(new InputStreamReader(LvarConn.getInputStream(), "utf-8"));
            String LvarRes = "";
            String LvarLin = "";
            // Lines are joined without a trailing newline; a body "OK" followed by "5000" yields
            // "OK\n5000".
            while ((LvarLin = br.readLine()) != null) {
                if(!LvarRes.equals("")) LvarRes += "\n";
                LvarRes += LvarLin;
            }
            if(!LvarRes.startsWith("OK")) {
               throw new Exception(LvarRes);
            }
            return LvarRes;



        } finally {
            // POST streams are closed and set to null inside the try block, so these checks skip
            // them and nothing is closed twice.
            if(bis   != null) bis.close();
            if(os    != null) os.close();
            if(ow    != null) ow.close();
            if(LvarConn != null) LvarConn.disconnect();
            if(br    != null) br.close();
        }

    }

    private static void getWS() {
        URL LvarCodeBase = null;
        try {
            // Any failure here, including the lookup when no JNLP service is running, falls into
            // the catch and leaves the fallback values.
            BasicService LvarJNLP_basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            LvarCodeBase = LvarJNLP_basic.getCodeBase();
            if(LvarCodeBase.getPort() != -1) {
                PvarWS   = LvarCodeBase.getProtocol() + "://" + LvarCodeBase.getHost()+ ":" + LvarCodeBase.getPort();
            } else {
                PvarWS   = LvarCodeBase.getProtocol() + "://" + LvarCodeBase.getHost()+ ":" + (LvarCodeBase.getProtocol().startsWith("https") ? "443" : "80");
            }
            if(LvarCodeBase.getPath().contains("/cfmx/")) {
                PvarWS   += "/cfmx/home/public/FirmaDigital/plugin/sign.cfc";
            } else {
                PvarWS   += "/home/public/FirmaDigital/plugin/sign.cfc";
            }
        } catch(Exception e) {
            //Sin servicio JNLP se usan valores por defecto
            PvarTKN = "1234567890";
            PvarWS = "http://localhost:8500/home/public/FirmaDigital/plugin/sign.cfc";
            PvarWS = "https://firma.example/cfmx/home/public/FirmaDigital/plugin/sign.cfc";
        }
    }

    private static void FirmaDigitalServer_Install() throws Exception {
        //Crear directorios
        PvarPathJAR = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator + "FirmaDigitalServer.jar";

        // Both prefixes keep their trailing separator because of the +1, e.g.
        // "<home>/FirmaDigital/lib/" and "<home>/FirmaDigital/", so file names can be appended
        // directly.
        String LvarPathLIB  = PvarPathJAR.substring(0,PvarPathJAR.indexOf(File.separator + "FirmaDigitalServer.jar")+1);
        String LvarPathFD  = PvarPathJAR.substring(0,PvarPathJAR.indexOf(File.separator + "lib" + File.separator)+1);

        //Eliminar versiones anteriores
        MessageServer_End(LvarPathLIB);
        // A running server is asked to stop before its scripts and JAR are overwritten.
        FirmaDigitalServer_Stop();
        new File(LvarPathLIB).mkdirs();

        //Crear los BAT/CMD
        generarScript(LvarPathLIB + "Server_Start", "Server", "", false);
        generarScript(LvarPathLIB + "Server_Stop", "Server", "stop", false);
        generarScript(LvarPathLIB + "Server_Status","Server", "status", false);

        // One FirmarArchivo script goes in lib and runs in the foreground; a background copy goes
        // in the FirmaDigital folder, and the Mac and Linux desktop links point to that copy.
        generarScript(LvarPathLIB + "FirmarArchivo", "FirmarArchivo", "", false);
        generarScript(LvarPathFD + "FirmarArchivo", "FirmarArchivo", "background", true);

        //Lanzar el Server en background al iniciar la sesión
        generarStartup();

        // doDownload throws on any failure or size mismatch, so the path is saved to preferences
        // only after both files arrived intact.
        doDownload("FirmaDigitalServer.lib", LvarPathLIB, "Download lib");
        doDownload("FirmaDigitalServer.jar", LvarPathLIB, "Download");
        GvarPrefs.put("FirmaDigitalServer.Path", PvarPathJAR);

        // Shortcut errors are only logged; the install still counts as done and main checks only
        // the JAR.
        try {
            if(PvarOS.equals("WIN")) {
                try {
                    // Files.copy refuses to overwrite, so an icon left from an earlier install
                    // makes this copy fail quietly without stopping the shortcut step.
                    File LvarResource = new File(LvarPathFD + "fd.ico");
                    try (InputStream LvarIS = MessageClient.class.getResourceAsStream("/com/telvenix/firmaDigital/fd.ico")) {
                        Files.copy(LvarIS, LvarResource.getAbsoluteFile().toPath());
                    }
                } catch(Exception e) {}
                // The old shortcut is deleted first because the copy below throws if the target
                // exists.
                File LvarResource = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs.lnk");
                if(LvarResource.exists()) LvarResource.delete();
                try (InputStream LvarIS = MessageClient.class.getResourceAsStream("/com/telvenix/firmaDigital/FirmarDocs.lnk")) {
                    Files.copy(LvarIS, LvarResource.getAbsoluteFile().toPath());
                }
            } else if(PvarOS.equals("MAC")) {
                //Driver del MAC
                doDownload("libASEP11.dylib", LvarPathLIB, "Download driver");

                File LvarLnk = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs");
                // Creating the link throws when the desktop entry already exists; the outer catch
                // only logs that.
                Files.createSymbolicLink(LvarLnk.toPath(), Paths.get(LvarPathFD + "FirmarArchivo.command"));
                LvarLnk.setExecutable(true);
            } else {
                //LINUX
                File LvarLnk = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs");
                Files.createSymbolicLink(LvarLnk.toPath(), Paths.get(LvarPathFD + "FirmarArchivo.sh"));
                LvarLnk.setExecutable(true);
            }
        } catch(Exception ee){
            System.out.println("No pudo crear el Shurtcut de FirmarDocs: " + ee);
        }

        System.out.println("Iniciando...");
        PvarCargando.setString("Iniciando...");
    }

    private static void generarStartup() throws Exception {
        try {
            // On Windows the first existing of three Startup folder candidates gets a background
            // Server script; if none exists, the first candidate is used anyway.
            if(PvarOS.equals("WIN")) {
                //Crear el script de inicio del Server en la carpeta Startup
                String LvarStartup = System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\";
                if(!new File(LvarStartup).exists()) {
                    LvarStartup = System.getProperty("user.home") + "\\Start Menu\\Programs\\Startup\\";
                    if(!new File(LvarStartup).exists()) {
                        LvarStartup = System.getProperty("user.home") + "\\Menú Inicio\\Programas\\Inicio\\";
                        if(!new File(LvarStartup).exists()) {
                            LvarStartup = System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\";
                        }
                    }
                }
                generarScript(LvarStartup + "FirmaDigitalServer", "Server", "background", true);
            } else {
                //LINUX + MAC
                String LvarStartup = System.getProperty("user.home") + "/.profile";
                // Same background command that generarScript builds for Mac and Linux: detached
                // with nohup, all streams redirected, and sent to the background.
                String LvarJava = "nohup java -cp \"" + PvarPathJAR + "\" -Djava.net.useSystemProxies=true com.telvenix.firmaDigital.Server </dev/null >/dev/null 2>&1 &";
                if(new File(LvarStartup).exists()) {
                    //Verificar que .profile no tenga ya al FirmaDigitalServer para no duplicarlo
                    BufferedReader LvarIS = null;
                    String LvarLine = null;
                    // The line is appended only if no existing line mentions "FirmaDigitalServer";
                    // the appended line contains the JAR name, so a rerun finds it and does not
                    // add it again.
                    boolean LvarAdd = true;
                    try {
                        LvarIS = new BufferedReader(new FileReader(LvarStartup));
                        //Leer todo el archivo y, si se encuenta "FirmaDigitalServer" entonces no se añadirá esta línea
                        while ((LvarLine = LvarIS.readLine()) != null) {
                            if(LvarLine.contains("FirmaDigitalServer")) { LvarAdd = false; break; }
                        }
                    } finally {
                        if(LvarIS != null) LvarIS.close();
                        LvarIS = null;
                    }
                    if(LvarAdd) {
                        PrintWriter pw = null;
                        try {
                            File file = new File(LvarStartup);
                            FileWriter fw = new FileWriter(file, true);
                            BufferedWriter bw = new BufferedWriter( fw );
                            pw = new PrintWriter(bw);
                            // The blank line keeps the command apart from a last line that has no
                            // trailing newline.
                            pw.println("");
                            pw.println(LvarJava);
                        } finally {
                            if(pw != null) pw.close();
                        }
                    }
                } else {
                    //Si no hay .profile se crea uno con la línea de java
                    PrintStream out = null;
                    try {
                        // With no .profile, a new one holding only a shebang and the command is
                        // created.
                        out = new PrintStream(LvarStartup);
                        out.println("#!/bin/bash");
                        out.println(LvarJava);
                    } finally {
                        if(out != null) {
                            try {
                                out.close();
                            } catch(Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Any startup error is only printed, so the install goes on without an autostart
            // entry.
            System.out.println("Error en generarStartup: " + e.getMessage());
        }
    }

    /**
     * The script name gets .bat, .command or .sh by OS, and PrintStream truncates any existing
     * file of that name.
     */
    private static void generarScript(String pName, String pClass, String pArgs, boolean pBackground) throws Exception {
        PrintStream out  = null;
        String LvarBatch = null;
        try {
            if(PvarOS.equals("WIN")) {
                LvarBatch = pName + ".bat";
            } else if(PvarOS.equals("MAC")) {
                LvarBatch = pName + ".command";
            } else {
                LvarBatch = pName + ".sh";
            }

            out = new PrintStream(LvarBatch);

            String LvarJava_Ini = "";
            String LvarJava_Fin = "";
            // Windows background scripts prefix the command with START /MIN; Mac and Linux scripts
            // get a shebang and, in background mode, a nohup prefix plus redirection and "&".
            if(PvarOS.equals("WIN")) {
                if(pBackground) {
                    LvarJava_Ini = "START /MIN \"\" ";
                }
                LvarJava_Fin = "";
            } else { //Linux + MAC
                out.println("#!/bin/bash");
                if(pBackground) {
                    LvarJava_Ini = "nohup ";
                    LvarJava_Fin = " </dev/null >/dev/null 2>&1 &";
                } else {
                    LvarJava_Fin = "";
                }
            }
            // Extra arguments go before the redirection suffix so java receives them; e.g.
            // "status" in foreground gives "java -cp \"<jar>\" ... Server status".
            if(!pArgs.equals("")) LvarJava_Fin = " " + pArgs + LvarJava_Fin;
            out.println(LvarJava_Ini + "java -cp \"" + PvarPathJAR + "\" -Djava.net.useSystemProxies=true com.telvenix.firmaDigital." + pClass + LvarJava_Fin);
            // Background scripts exit right away; foreground scripts pause or wait for Enter so
            // the window stays open and its output can be read.
            if(PvarOS.equals("WIN")) {
                if(pBackground) {
                    out.println("exit");
                } else {
                    out.println("pause");
                }
            } else { //Linux + MAC
                if(pBackground) {
                    out.println("sleep 0.1");
                    out.println("exit");
                } else {
                    out.println("read -rsp $'Press enter key to continue . . . \n'");
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
        try{
                // Marks the script executable, which Mac and Linux need to run it directly;
                // failures are ignored.
                File LvarLnk = new File(LvarBatch);
                LvarLnk.setExecutable(true);

        }catch(Exception e){}

    }

    private static void FirmaDigitalServer_Start() throws Exception {
            // Writes pending preference changes to the backing store before the separate server
            // JVM starts.
            GvarPrefs.flush();
            // The server's stdout and stderr are not read here; it runs as an independent process.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                               "-cp" ,
                               PvarPathJAR,
                               "-Djava.net.useSystemProxies=true",
                               "com.telvenix.firmaDigital.Server"
                               ).start();

            //Esperar hasta 5 segundos a que el Server publique su puerto
            for(int i=1;i<=5; i++) {
                // Polls five times at one-second intervals; sync reloads values another process
                // may have written. PvarSPort stays "0" if nothing appears, and the caller checks
                // for that.
                Thread.sleep(1000);
                GvarPrefs.sync();
                PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");
                if(!PvarSPort.equals("0")) {
                    return;
                }
            }
    }

    private static void FirmaDigitalServer_Ping() throws Exception {
        try {
            // "0" skips the probe entirely, so a missing key counts as a dead server.
            PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");
            if(!PvarSPort.equals("0")) {
                SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                PvarSocket = (SSLSocket) sslFactory.createSocket("localhost", Integer.valueOf(PvarSPort));
                PvarSocket.startHandshake();
                PvarIn = new BufferedReader(new InputStreamReader(PvarSocket.getInputStream()));
                PvarOut = new PrintWriter(PvarSocket.getOutputStream(), true);
                PvarOut.println("ping");
                // A null reply makes equals throw, and the catch maps that to port "0" as well.
                String LvarLine = PvarIn.readLine();
                PvarOut.close();
                PvarIn.close();
                PvarSocket.close();
                if(!LvarLine.equals("OK")) {
                    PvarSPort = "0";
                }
            }
        } catch (Exception ee) {
            //Si no responde el puerto entonces esta muerto el Server y hay que reiniciarlo
            try { if(PvarSocket != null) PvarSocket.close(); } catch(Exception e) {}
            PvarSPort = "0";
        }

    }

    private static void FirmaDigitalServer_Stop() throws Exception {
        try {
            PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");
            if(!PvarSPort.equals("0")) {
                SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                PvarSocket = (SSLSocket) sslFactory.createSocket("localhost", Integer.valueOf(PvarSPort));
                PvarSocket.startHandshake();
                PvarIn = new BufferedReader(new InputStreamReader(PvarSocket.getInputStream()));
                PvarOut = new PrintWriter(PvarSocket.getOutputStream(), true);
                // "bye" asks the server to shut down; the one-second pause after "Stopping..."
                // gives it time to exit before its files are replaced.
                PvarOut.println("bye");
                String LvarLine = PvarIn.readLine();
                PvarOut.close();
                PvarIn.close();
                PvarSocket.close();
                if(LvarLine.equals("Stopping...")) {
                    Thread.sleep(1000);
                }
            }
        } catch (Exception ee) {
            try { if(PvarSocket != null) PvarSocket.close(); } catch(Exception e) {}
            PvarSPort = "0";
        }

    }

    /**
     * Stops the older plain-socket MessageServer, clears its stored port, and deletes its JAR and
     * batch files when that JAR is present; errors are printed, never thrown.
     */
    private static void MessageServer_End(String pOutPath) throws Exception {
        try {
            Socket LvarSocket = null;
            String LvarSPort = GvarPrefs.get("MessageServer.port","0");
            if(!LvarSPort.equals("0")) {
                // This uses a plain socket, not TLS.
                LvarSocket = new Socket("localhost", Integer.valueOf(LvarSPort));
                PvarIn = new BufferedReader(new InputStreamReader(LvarSocket.getInputStream()));
                PvarOut = new PrintWriter(LvarSocket.getOutputStream(), true);
                PvarOut.println("bye");
                String LvarLine = PvarIn.readLine();
                PvarOut.close();
                PvarIn.close();
                LvarSocket.close();
                GvarPrefs.put("MessageServer.port","0");
                if(LvarLine.equals("Stopping...")) {
                    Thread.sleep(1000);
                }
            }

            //Eliminar los archivos de la versión anterior
            if(new File(pOutPath + "FirmaDigitalSign.jar").exists()) {
                try { new File(pOutPath + "FirmaDigitalSign.jar").delete(); } catch(Exception e1) {}
                try { new File(pOutPath + "MessageServer_Start.bat").delete(); } catch(Exception e1) {}
                try { new File(pOutPath + "MessageServer_Stop.bat").delete(); } catch(Exception e1) {}
                try { new File(pOutPath + "MessageServer_Status.bat").delete(); } catch(Exception e1) {}
            }

        } catch(Exception ee){
            ee.printStackTrace();
        }
    }


    /**
     * Downloads a file from the service's lib folder into pOutPath, showing percent progress. When
     * the server reports a size, the saved file must match it or it is deleted and an exception is
     * thrown.
     */
    private static void doDownload(String pName, String pOutPath, String pTitle)  throws Exception {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        long LvarRemoteSize = 0;
        // The first "/sign.cfc" becomes "/lib/<name>?ts=<millis>"; the timestamp and
        // setUseCaches(false) keep cached copies from being served.
        String LvarUrlPath = PvarWS.replaceFirst("/sign.cfc","/lib/" + pName + "?ts=" + new Date().getTime());
        String LvarOutPath = pOutPath + pName;
        try{
            // Deletes any old copy first, so a failed download never leaves the previous file
            // behind.
            if(new File(LvarOutPath).exists())
               new File(LvarOutPath).delete();
            URL url = new URL(LvarUrlPath);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);

            // getContentLength returns -1 when the size is unknown; the size check at the end then
            // does not apply.
            LvarRemoteSize = conn.getContentLength();
            if(LvarRemoteSize < 0)
              {
               System.out.println("Tamaño de Archivo: desconocido");
               PvarCargando.setString("Tamaño de Archivo: desconocido");
              }
            else
              {
               System.out.println("Tamaño de Archivo: " + LvarRemoteSize);
              }
            PvarCargando.setVisible(true);

            in = new BufferedInputStream(url.openStream());
            out = new FileOutputStream(LvarOutPath);
            // Copies in 1024-byte blocks. The label changes only when the floored percent rises;
            // with a 2048-byte file, the first block shows 50%.
            byte data[] = new byte[1024];
            int count;
            double LvarSumCount = 0;
            long LvarPorc =0;
            long LvarPorcAnt=-1;
            System.out.println(pTitle + "...");
            while ((count = in.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
                LvarSumCount += count;

                //Interactuar con la ventana para poner los % de descarga
                LvarPorc = Math.round(Math.floor(LvarSumCount / LvarRemoteSize * 100));
                if(LvarPorc > LvarPorcAnt)
                  {
                   PvarCargando.setString(pTitle + ": " + LvarPorc + "%");
                   LvarPorcAnt = LvarPorc;
                  }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch(Exception e3) {
                    e3.printStackTrace();
                }
            }
            // The window is hidden in finally so it disappears on success and on error alike.
            PvarCargando.setVisible(false);
        }

        if(LvarRemoteSize > 0)
          {
           if(LvarRemoteSize != new File(LvarOutPath).length())
             {
              new File(LvarOutPath).delete();
              throw new Exception("Tamaño del Archivo salvado no coincide con el original");
             }
          }
    }



    ////////////////////////////////////////////////////////////////////
    public static String getDesktopPath(String pOS) throws Exception {
        // Output is drained on a separate thread while waiting, so the child process cannot block
        // on a full pipe before waitFor returns.
        String LvarDesktopPath = null;
        try {
        if(PvarOS.equals("WIN")) {
            //Leer el Desktop del registro de Windows
            Process process = Runtime.getRuntime().exec(DESKTOP_FOLDER_CMD);
            StreamReader reader = new StreamReader(process.getInputStream());
            reader.start();
            process.waitFor();
            reader.join();
            String result = reader.getResult();
            int index = result.indexOf(REGSTR_TOKEN);
            // Takes everything after "REG_SZ" and trims the spaces around the folder path.
            LvarDesktopPath = result.substring(index+REGSTR_TOKEN.length()).trim();
        } else {
            //Linux + MAC
            Process process = Runtime.getRuntime().exec("xdg-user-dir DESKTOP");
            StreamReader reader = new StreamReader(process.getInputStream());
            reader.start();
            process.waitFor();
            reader.join();
            LvarDesktopPath = reader.getResult();
        }
        } catch(Exception e){}
       // Any exception leaves the value null, which falls back to the Desktop folder under the
       // user home.
       if(LvarDesktopPath == null)
        {
         LvarDesktopPath = System.getProperty("user.home") + "/Desktop";
        }
       else
        {
         // Removes line separators, such as the newline that ends the command output.
         LvarDesktopPath = LvarDesktopPath.replace(System.getProperty("line.separator"),"");
        }
        return LvarDesktopPath;
    }
    /**
     * Thread that collects a process stream into a string; getResult is read only after join, once
     * the stream has ended.
     */
    static class StreamReader extends Thread {
        private InputStream input;
        private StringWriter writer;

        StreamReader(InputStream input) {
            this.input = input;
            this.writer = new StringWriter();
        }

        @Override
        public void run() {
            try {
                int ch;
                // Each byte is stored as one char of the same value, so bytes are read as
                // ISO-8859-1 rather than decoded as multi-byte text; a read error just ends
                // collection with partial output.
                while ((ch = input.read()) != -1) {
                    writer.write(ch);
                }
            } catch (Exception ex) {
            }
        }

        String getResult() {
            return writer.toString();
        }
    }

    private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns bytes into uppercase hex, two digits per byte with the high nibble first; null gives
     * the text "NULL".
     */
    public static String byteArrayToHexString( byte[] bytes )
    {
      if( bytes == null ) return "NULL";

      char hexChars[] = new char[ bytes.length * 2 ];
      for( int i=0; i<bytes.length; i++ )
      {
          // Masking with 0xFF turns a negative byte into 0–255, keeping table indexes valid; byte
          // -1 gives v=255 and "FF", and 10 gives "0A".
          int v = bytes[i] & 0xFF;
          hexChars[i*2  ] = hexArray[v >>>  4];
          hexChars[i*2+1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
    }

}
