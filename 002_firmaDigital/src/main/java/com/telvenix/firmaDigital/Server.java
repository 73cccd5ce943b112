/*
 * Runs a local TLS service that answers one-line commands from local programs or from browser HTTP
 * GET requests, and sends them to the authentication, signing and checksum routines. main sets the
 * JVM key and trust stores to a file under the user's home and stops any earlier plain-socket
 * instance. It then relaunches itself in a new JVM, reports status, sends a stop request, or picks
 * a port and starts serving. The chosen port is stored in user Preferences so that later "status"
 * and "stop" runs can find the live instance. ThreadPooledServer accepts connections and hands
 * each one to a WorkerRunnable from a fixed pool; stop() ends the accept loop and the process
 * exits.
 */
package com.telvenix.firmaDigital;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Server {
        
    /**
     * Preferences node for this package, created on first use by putPrefs or getPrefs. It holds
     * "FirmaDigitalServer.SSLport" (the TLS port of the current instance) and
     * "FirmaDigitalServer.port" (the port of a plain-socket instance).
     */
    private static Preferences GvarPrefs = null;
    /**
     * Gates the operations prefixed "NOWEB/" in WorkerRunnable.run; while it is false they answer
     * with an error text instead of running.
     */
    private static Boolean GvarNoWeb = false;
    
    public static void main(String[] args) {
        String LvarResultado = "";
        try {
            // Exits with -1 before any store or socket setup when the installer check rejects the
            // running Java.
            if (AAA_InstallerVersion.estaJavaNoCertificado())
                {System.out.println("\n"+AAA_InstallerVersion.getJavaError());System.exit(-1);}

            // The same file serves as both key store and trust store, so the local clients in
            // findRunningServer and stopRunningServer trust the certificate this server presents.
            String LvarHome = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator ;
            // These properties must be set before the first SSLSocketFactory.getDefault or
            // SSLServerSocketFactory.getDefault call, because the default contexts read them when
            // they are created.
            System.setProperty("javax.net.ssl.keyStoreType","jks");
            System.setProperty("javax.net.ssl.keyStore",LvarHome + "FirmaDigitalServer.lib");
            System.setProperty("javax.net.ssl.keyStorePassword","KEYSTORE_PASSWORD");

            System.setProperty("javax.net.ssl.trustStoreType","jks");
            System.setProperty("javax.net.ssl.trustStore",LvarHome + "FirmaDigitalServer.lib");
            System.setProperty("javax.net.ssl.trustStorePassword","KEYSTORE_PASSWORD");

            // A non-zero value under the plain "port" key means a plain-socket instance was
            // recorded; it is sent "bye" and the key is reset to "0".
            if (!getPrefs("FirmaDigitalServer.port","0").equals("0")) stopRunningServerAnt();
            
            if (args.length == 1) {
                if (args[0].equals("background")) {
                    Server LvarThis = new Server();
                    // Resolves where this class was loaded from; when that is a class directory
                    // rather than the jar, the jar name is appended so the child gets a jar
                    // classpath.
                    String LvarJar = new File(LvarThis.getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
                    if (!LvarJar.contains("FirmaDigitalServer.jar")) LvarJar += "/FirmaDigitalServer.jar";
                    // Starts the child JVM with no arguments, so it takes the normal start path;
                    // the parent exits at once without waiting for it or reading its output.
                    new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",LvarJar,"-Djava.net.useSystemProxies=true","com.telvenix.firmaDigital.Server").start();
                    System.exit(0);
                } else if (args[0].equals("status")) {
                    // findRunningServer itself exits with 0 when an instance answers, so reaching
                    // the next line means "off" was printed.
                    findRunningServer();
                    System.exit(0);
                } else if (args[0].equals("stop")) {
                    stopRunningServer();
                    System.exit(0);
                } else  if (args[0].equals("NOWEB")) {
                    GvarNoWeb = true;
                }
            } else  if (args.length == 2 && (args[0].equals("NOWEB") || args[1].equals("NOWEB"))) {
                GvarNoWeb = true;
            }
            GvarNoWeb = true;
            // A live instance makes findRunningServer exit, so this call returns only when nothing
            // answered: it gives the remembered port or 0, and startServer tries to reuse that
            // port.
            int LvarPort = findRunningServer();
            LvarPort = startServer(LvarPort);
                
            // Two workers, so at most two requests run at once; further accepted connections wait
            // in the executor queue.
            ThreadPooledServer server = new ThreadPooledServer(LvarPort,2,new Server());
            // The accept loop runs in its own non-daemon thread, which keeps the JVM alive after
            // main returns.
            new Thread(server).start();
            
            LvarResultado = "OK";
        } 
        catch(Exception e) 
        {
            LvarResultado = "ERROR: " + e.getMessage();
            e.printStackTrace();         
            System.out.println(LvarResultado);
            System.exit(-1);
        }
        System.out.println(LvarResultado);
        // After this close, println calls from the server threads have no visible effect.
        System.out.close();
    }           
                
    /**
     * Pings the TLS port stored in preferences; on the reply "OK" it prints the port and exits the
     * process with 0. Otherwise it returns the stored port, or 0 when the stored value was "0" or
     * the reply was some other line. Exceptions are swallowed, so a refused connection also
     * returns the stored value: stored "51234" with nothing listening returns 51234.
     */
    private static int findRunningServer() throws Exception
    {
        System.out.println("\n"+AAA_InstallerVersion.getCopyright()+"\n");
        BufferedReader in = null;
        PrintWriter out = null;
        SSLSocket socket = null;
        
        String LvarSPort = getPrefs("FirmaDigitalServer.SSLport","0");
        if (!LvarSPort.equals("0"))
        try {
            SSLSocketFactory f = (SSLSocketFactory)SSLSocketFactory.getDefault();
            socket = (SSLSocket)f.createSocket("localhost", Integer.valueOf(LvarSPort));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            out.println("ping");
            String line = in.readLine();
            // readLine gives null when the peer closes without a line; the resulting exception is
            // swallowed and the stored port is returned.
            if (line.equals("OK")) {
                System.out.println("El Servicio está en ejecución");
                System.out.println("Port="+LvarSPort);
                System.exit(0);
            }
            else LvarSPort = "0";
        } catch (Exception e){
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
        }

        System.out.println("El Servicio está apagado");
        return Integer.valueOf(LvarSPort);
    }               

        /**
         * Sends "bye" over a plain TCP socket to the port under "FirmaDigitalServer.port" and
         * prints the reply. The finally block resets that key to "0" whether or not the request
         * worked, so each recorded instance is contacted once.
         */
        private static void stopRunningServerAnt() throws Exception
    {
        BufferedReader in = null;
        PrintWriter out = null;
        Socket socket = null;
        
        String LvarSPort = getPrefs("FirmaDigitalServer.port","0");
        if (!LvarSPort.equals("0"))
        try {
            socket = new Socket("localhost", Integer.valueOf(LvarSPort));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            out.println("bye");
            String line = in.readLine();
            System.out.println(line);
        } catch (Exception e){
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
            putPrefs("FirmaDigitalServer.port", "0");
        }
    }               

    /**
     * Sends "bye" over TLS to the stored SSL port and prints the reply line. The default "*" marks
     * a key that was never written, and connection failures are ignored, so stopping when nothing
     * runs prints nothing.
     */
    private static void stopRunningServer() throws Exception
    {
        BufferedReader in = null;
        PrintWriter out = null;
        SSLSocket socket = null;
        
        String LvarSPort = getPrefs("FirmaDigitalServer.SSLport","*");
        if (!LvarSPort.equals("*"))
        try {
            SSLSocketFactory f = (SSLSocketFactory)SSLSocketFactory.getDefault();
            socket = (SSLSocket)f.createSocket("localhost", Integer.valueOf(LvarSPort));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);

            out.println("bye");
            String line = in.readLine();
            System.out.println(line);
        } catch (Exception e){
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (socket != null) socket.close();
        }
    }               

    /**
     * Checks that the requested port can be bound by opening and closing a ServerSocket; if
     * binding fails, port 0 lets the OS pick a free one, and pPort 0 on the first try does the
     * same. The result is saved to preferences for the status and stop commands.
     */
    private static int startServer(int pPort) throws Exception
    {
        try {
            ServerSocket s = new ServerSocket(pPort);
            pPort = s.getLocalPort();
            s.close();
        } catch (Exception e) {
            ServerSocket s = new ServerSocket(0);
            pPort = s.getLocalPort();
            s.close();
        }
        String LvarSPort = pPort + "";

        System.out.println("Iniciando Servicio...");
        System.out.println("Port=" + LvarSPort);
        putPrefs("FirmaDigitalServer.SSLport", LvarSPort);

        // putPrefs swallows storage errors, so reading the value back is the only way a failed
        // write is noticed here.
        if (!getPrefs("FirmaDigitalServer.SSLport","*").equals(LvarSPort)) throw new Exception("No se pudo registrar el Puerto del Servidor");

        return pPort;        
    }

    /**
     * flush pushes the value to the backing store at once so that a separate process, such as a
     * "status" or "stop" run, can read it; errors are ignored.
     */
    public static void putPrefs(String pKey, String pValue) {
        if (GvarPrefs == null)
            GvarPrefs = Preferences.userNodeForPackage(Server.class);
        try {
            GvarPrefs.put(pKey, pValue);
            GvarPrefs.flush();
        } catch (Exception e) {
        }
    }

    public void println(String pString) {
        System.out.println(pString);
    }
    
    /**
     * Returns pValue when the key is absent.
     */
    public static String getPrefs(String pKey, String pValue) {
        if (GvarPrefs == null)
            GvarPrefs = Preferences.userNodeForPackage(Server.class);
        return GvarPrefs.get(pKey, pValue);
    }
    
    //***** Clases Auxiliares ********************************************************
        
    private static class ThreadPooledServer implements Runnable{
        protected int          serverPort = 0;
        /**
         * Bound in the constructor; stop() closes it to unblock the waiting accept.
         */
        protected SSLServerSocket serverSocket = null;
        protected boolean      isStopped = false;
        protected Thread       runningThread= null;
        protected ExecutorService threadPool = null;
        /**
         * Jar checksum and the time it was computed, kept by fnCheck and shared by every worker of
         * this server.
         */
        protected String GvarChecksum = "0";
        protected long GvarChecksumTS = 0;
        protected Server MsgServer = null;

            /**
             * Binds the socket right away, so a port that cannot be opened fails as a
             * RuntimeException in main before the accept thread starts.
             */
            public ThreadPooledServer(int pPort,int pPoolLen,Server pMsgServer){
            this.serverPort = pPort;
            this.MsgServer = pMsgServer;
            
            openServerSocket();
            this.threadPool =
                            Executors.newFixedThreadPool(pPoolLen);
        }
    
        public void run(){
            synchronized(this){
                this.runningThread = Thread.currentThread();
            }
            while(!isStopped()){
                SSLSocket clientSocket = null;
                try {
                    // accept blocks until a client connects or stop closes the socket; isStopped
                    // tells the close-induced IOException apart from a real failure, which ends
                    // the loop by throwing.
                    clientSocket = (SSLSocket) this.serverSocket.accept();
                    } catch (IOException e) {
                    if(isStopped()) {
                        System.out.println("Server Stoping can not accept new client connection");
                        break;
                    }
                    throw new RuntimeException(
                        "Error accepting client connection", e);
                }
                this.threadPool.execute(
                    new WorkerRunnable(clientSocket, this, MsgServer));
            }
            // shutdown refuses new tasks but lets queued and running workers finish.
            this.threadPool.shutdown();
            try { this.threadPool.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) {} // que la respuesta a "bye" llegue antes de salir
            System.out.println("Server Stopped.") ;
            System.exit(0);
        }
    
        /**
         * Synchronized with stop, so the accept thread sees the flag that a worker thread sets.
         */
        private synchronized boolean isStopped() {
            return this.isStopped;
        }
    
        /**
         * Called from a worker thread. The flag is set before the close, so when the blocked
         * accept throws, run treats it as a shutdown.
         */
        public synchronized void stop() {
            this.isStopped = true;
            try {
                this.serverSocket.close();
                } catch (IOException e) {
                    throw new RuntimeException("Error closing server", e);
                }
        }
    
        private void openServerSocket() {
            try {
                ServerSocketFactory LvarSSF = SSLServerSocketFactory.getDefault();
                // Uses the default SSL server factory, and so the key store configured in main.
                this.serverSocket = (SSLServerSocket)LvarSSF.createServerSocket(this.serverPort);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Cannot open port " + this.serverPort, e);
                }
            }
        }

        /**
         * Serves one connection. It reads one line as the operation and one optional line as
         * arguments, or takes both from the query string of an HTTP GET, then writes the answer
         * and closes the socket.
         */
        private static class WorkerRunnable implements Runnable{
    
        protected SSLSocket     clientSocket       = null;
        protected ThreadPooledServer server = null;
        protected Server MsgServer = null;
        
        public WorkerRunnable(SSLSocket pClientSocket, ThreadPooledServer pServer,Server pMsgServer) {
            this.clientSocket   = pClientSocket;
            this.server = pServer;
            this.MsgServer = pMsgServer;
        }
        
        public void run() {
            PrintWriter LvarPW = null;
            BufferedReader LvarBR = null;
            InputStreamReader LvarIS = null;
            long time = System.currentTimeMillis();
            boolean LvarIsHTTP = false;
            
            try {
                this.clientSocket.setSoTimeout(30000); // un cliente que no envia nada no ocupa el hilo para siempre
                // Handshaking explicitly makes TLS failures surface here, before any read, and go
                // to the catch block.
                this.clientSocket.startHandshake();
                LvarPW = new PrintWriter(new OutputStreamWriter(this.clientSocket.getOutputStream() , StandardCharsets.UTF_8),true);
                // Input is decoded with the platform default charset, while output is always
                // UTF-8.
                LvarBR = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
                String LvarRespuesta = "";
                String LvarRespuesta2 = "";
                    
                time = System.currentTimeMillis();
                String LvarOP = LvarBR.readLine();
                String LvarArgs = "";
                String[] LvarVArgs = null;
                LvarIsHTTP = (LvarOP != null && LvarOP.startsWith("GET /"));
                // A null line means the client closed without sending anything; it still gets the
                // empty HTTP header block.
                if (LvarOP == null)
                {
                    LvarPW.println("HTTP/1.0 202 OK");
                    LvarPW.println("Access-Control-Allow-Origin: *");
                    LvarPW.println("Content-Type: text/html; charset=utf-8");
                    LvarPW.println("");
                    return;
                } else 
                if (LvarIsHTTP) 
                    {   //GET /FirmaDigitalServer?OP=LOGIN&data=fsladjkfañldkj HTTP/1.1
                        // Example: "GET /FirmaDigitalServer?OP=login&data=abc HTTP/1.1".
                        // substring(24) drops "GET /FirmaDigitalServer?", leaving
                        // "OP=login&data=abc HTTP/1.1". Splitting on a space and then on "&" gives
                        // ["OP=login","data=abc"], so LvarOP becomes "login" and LvarArgs becomes
                        // "abc". OP must come before data.
                        if (LvarOP.startsWith("GET /FirmaDigitalServer") && LvarOP.contains("?OP=") && LvarOP.contains("&data=")) {
                            LvarOP = LvarOP.substring(24);
                            String[] LvarParams = LvarOP.split(" ")[0].split("&"); //OP=login , data=fsladjkfañldkj HTTP/1.1
                            if (LvarParams[0].split("=")[0].equals("OP")) LvarOP = LvarParams[0].split("=")[1];
                            // Only the text between the first and second "=" is kept; "data=" with
                            // nothing after it throws ArrayIndexOutOfBoundsException, which is
                            // handled by the catch block.
                            if (LvarParams[1].split("=")[0].equals("data")) LvarArgs = LvarParams[1].split("=")[1];
                        } else LvarRespuesta = "Formato incorrecto";
                    } else 
                    { if (LvarBR.ready()) LvarArgs = LvarBR.readLine();
                        else {
                        this.clientSocket.setSoTimeout(200); // ready() no ve los registros TLS aun no leidos
                        // A timeout means no argument line; fnGetArgs then yields the one-element
                        // array [""].
                        try { LvarArgs = LvarBR.readLine(); } catch (java.net.SocketTimeoutException e) { LvarArgs = ""; }
                        }
                    }
                
                // Decoding is done once for every operation: "+" becomes a space, and a malformed
                // % escape throws into the catch block.
                LvarVArgs = fnGetArgs(LvarArgs);
                
                if (LvarOP.startsWith("NOWEB/"))
                {
                    if (!GvarNoWeb) LvarRespuesta = "No se ha instalado el FirmaDigitalServer para Clientes No Web: '"+LvarOP+"'";
                    else                
                    if (LvarOP.equals("NOWEB/SHUTDOWN")) 
                    {
                        LvarRespuesta = "Stopping...";
                        this.server.stop();
                    } else 
                    if (LvarOP.equals("NOWEB/PING")) 
                    {
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("NOWEB/CHKSUM")) 
                    {
                        LvarRespuesta = fnCheck(LvarVArgs);
                    } else 
                    if (LvarOP.equals("NOWEB/AUTENTICAR")) 
                    {
                        // getRespuesta polls until Autenticacion sets a status, so this worker
                        // keeps its pool slot meanwhile. A non-OK status throws with the response
                        // text, which reaches the client through the catch block.
                        ServerLocalResp LvarResp = new ServerLocalResp();
                        Autenticacion.mainForServer(LvarVArgs,LvarResp);
                        LvarRespuesta = LvarResp.getRespuesta();
                        if (LvarResp.PvarSts.equals("OK")) {
                            // On success the client receives "OK" on the first line and the result
                            // on a second line that starts with a comma.
                            LvarRespuesta2 = LvarRespuesta;
                            LvarRespuesta = "OK";
                        }
                    } else 
                    if (LvarOP.equals("NOWEB/FIRMAR")) 
                    {
                        ServerLocalResp LvarResp = new ServerLocalResp();
                        FirmarMensaje.mainForServer(LvarVArgs,LvarResp);
                        LvarRespuesta = LvarResp.getRespuesta();
                        if (LvarResp.PvarSts.equals("OK")) {
                            LvarRespuesta2 = LvarRespuesta;
                            LvarRespuesta = "OK";
                        }
                    } 
                } else {                        
                    // For the operations below, the login and signing calls receive no response
                    // holder, and "OK" is sent as soon as the call returns.
                    if (LvarOP.equals("bye")) 
                    {
                        LvarRespuesta = "Stopping...";
                        this.server.stop();
                    } else 
                    if (LvarOP.equals("ping")) 
                    {
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("check")) 
                    {
                        LvarRespuesta = fnCheck(LvarVArgs);
                    } else 
                    if (LvarOP.equals("login")) 
                    {
                        Autenticacion.mainForServer(LvarVArgs,null);
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("sign")) 
                    {
                        FirmarMensaje.mainForServer(LvarVArgs,null);
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("DocSign")) 
                    {
                        String LvarJar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
                        if (!LvarJar.contains("FirmaDigitalServer.jar")) LvarJar += "/FirmaDigitalServer.jar";
                        // Starts the file-signing program in a separate JVM without waiting for
                        // it.
                        new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-cp",LvarJar,"-Djava.net.useSystemProxies=true","com.telvenix.firmaDigital.FirmarArchivo").start();
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("MSG")) 
                    {
                        FirmarMensaje.mainForServer(LvarVArgs,null);
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("DocsSign")) 
                    {
                        // Unlike "MSG", this passes the raw undecoded string, not the split array.
                        FirmarMensaje.mainForServer(LvarArgs,null);
                        LvarRespuesta = "OK";
                    } else 
                    if (LvarOP.equals("autentica")) 
                    {
                        Autenticacion.mainForServer(LvarArgs,null);
                        LvarRespuesta = "OK";
                    } else {
                        LvarRespuesta = "Formato incorrecto, operación no es válida '"+LvarOP+"'";
                    }
                }                
                // HTTP clients get a header block before the body so that a browser request can
                // read the text.
                if (LvarIsHTTP) 
                    {
                        LvarPW.println("HTTP/1.0 202 OK");
                        LvarPW.println("Access-Control-Allow-Origin: *");
                        LvarPW.println("Content-Type: text/html; charset=utf-8");
                        LvarPW.println("");
                    }
                LvarPW.println(LvarRespuesta); //Envia la respuesta de la operación                    
                // Only a successful NOWEB/AUTENTICAR or NOWEB/FIRMAR fills this second line.
                if (LvarRespuesta2.length() > 0) LvarPW.println("," + LvarRespuesta2);
                System.out.println("Request processed: "+time);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // LvarPW is still null when the handshake or stream setup failed; the
                    // NullPointerException is swallowed by the inner catch.
                    if(LvarIsHTTP) 
                        {
                            LvarPW.println("HTTP/1.0 202 OK");
                            LvarPW.println("Access-Control-Allow-Origin: *");
                            LvarPW.println("Content-Type: text/html; charset=utf-8");
                            LvarPW.println("");
                        }
                    LvarPW.println(e.toString()); //Envia la respuesta de la operación
                } catch (Exception e2) {
                }
            } finally {
                // Flushed before closing, and each close has its own try so that one failure
                // cannot skip closing the socket.
                try {if(LvarPW != null) LvarPW.flush();} catch (Exception e) {}
                try {if(LvarPW != null) LvarPW.close();} catch (Exception e) {}
                try {if(LvarBR != null) LvarBR.close();} catch (Exception e) {}
                try {if(this.clientSocket !=null) this.clientSocket.close();} catch (Exception e) {}
            }
    
        }

        // Arguments arrive URL-encoded, separated by the unit separator character
        private String[] fnGetArgs(String pArgs) throws Exception
        {
            // Example: "a%1Fb" decodes to "a", the separator, "b", and splits into ["a","b"];
            // trailing empty fields are dropped by split.
            return URLDecoder.decode(pArgs, "UTF-8").split("\u001f");
        }

        /**
         * pArgs[0] is a key fragment, pArgs[1] the checksum the client holds, and pArgs[2] an
         * optional mode. Fewer than two arguments throw ArrayIndexOutOfBoundsException. A mismatch
         * returns an error text; a mode other than "1" returns a plain OK text; otherwise the
         * reply is "OK," plus the checksum DES-encrypted with the password "FD" + pArgs[0].
         */
        private String fnCheck(String[] pArgs) throws Exception
        {
            // 600000 ms is ten minutes; once the stored timestamp is older than that, the jar
            // checksum is recomputed.
            if ((new Date()).getTime() - this.server.GvarChecksumTS > 600000) 
            {
                String LvarJar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
                // The code source path can contain escapes such as %20 for spaces, which must be
                // decoded before the file is opened.
                LvarJar = URLDecoder.decode(LvarJar, "UTF-8");
                // When running from a class directory, the checksum is taken from the installed
                // jar under the user's home.
                if (!LvarJar.contains(".jar")) 
                    LvarJar = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator + "FirmaDigitalServer.jar";
                this.server.GvarChecksum = Checksum.getChecksum(LvarJar);
            }
            if (!this.server.GvarChecksum.equals(pArgs[1])) return "El Checksum no corresponde";
            if (pArgs.length > 2 && !pArgs[2].equals("1")) 
                return "OK, El Servicio Local de FirmaDigital está funcionando correctamente";
            else
            {
                String LvarChecksum = Criptografia.DES_encryptWithPassword(this.server.GvarChecksum , "FD"+pArgs[0]);
                return "OK," + LvarChecksum;
            }                
        }
    }

}
