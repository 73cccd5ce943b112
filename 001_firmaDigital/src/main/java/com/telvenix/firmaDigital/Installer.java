/*
 * Installs, checks and starts a local signing server JAR, then reports the server's port to a web
 * service. main reads parametros.txt from the classpath, sets the OS tag and the service URL, and
 * reinstalls when the JAR path saved in user Preferences is unset, missing on disk, or fails the
 * expected checksum. Installation stops any running servers, writes launcher scripts and a startup
 * entry, downloads or copies the library and JAR, and places a desktop shortcut. Static fields (OS
 * tag, JAR path, port, service URL) and the Preferences node carry state between steps, and the
 * port is read back from that node. Failures usually end in sendErrorAndExit, which shows a
 * dialog, reports to the service and exits with -1.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

public class Installer
{
	/**
	 * True only when parametros.txt has NOWEB=1. In that mode no service URL is built, files are
	 * copied from the working directory instead of downloaded, and installation runs on every
	 * start.
	 */
	private static boolean PvarNOWEB = false;
	/**
	 * Stays null until main creates it. sendErrorAndExit checks for null, but doDownload and
	 * FirmaDigitalServer_Install use it directly, so they must run after main shows it.
	 */
	private static frmCargando PvarCargando = null;
	private static Preferences GvarPrefs;
	/**
	 * Token sent with every sendPort and sendError request.
	 */
	private static String PvarTKN = "";
	/**
	 * Service endpoint built by getWS. It stays empty in NOWEB mode.
	 */
	private static String PvarWS = "";
	/**
	 * Absolute path of the server JAR. It is loaded from Preferences, replaced by
	 * FirmaDigitalServer_Install, and used as the classpath in every script and launched process.
	 */
	private static String PvarPathJAR = "";
	/**
	 * Server port as text, where "0" means no server answered. Ping, Start and Stop overwrite it.
	 */
	private static String PvarSPort = "";
	/**
	 * Ping, Stop and MessageServer_End share this socket and these streams, but each opens and
	 * closes them within one call, so no connection lasts between calls.
	 */
	private static SSLSocket PvarSocket;
	private static BufferedReader PvarIn;
	private static PrintWriter PvarOut;
	/**
	 * "WIN", "MAC" or "LNX". It must be set before generarScript, generarStartup or getDesktopPath
	 * run, because they call equals on it.
	 */
	private static String PvarOS;

    private static final String REGQUERY_UTIL = "reg query ";
    private static final String REGSTR_TOKEN = "REG_SZ";
    /**
     * The reg query output holds the desktop folder after the REG_SZ token, which getDesktopPath
     * cuts out.
     */
    private static final String DESKTOP_FOLDER_CMD = REGQUERY_UTIL +
            "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v DESKTOP";
    
    
	public static void main(String[] args) 
	{
		try
		{
			String LvarHome = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator;
			
			// If parametros.txt is absent the stream is null, load throws, and the outer catch
			// reports the error through sendErrorAndExit.
			InputStream LvarIS = Installer.class.getResourceAsStream("/parametros.txt");
			Properties LvarParametros = new Properties();
			LvarParametros.load(LvarIS);
			String LvarTKN = LvarParametros.getProperty("token","");
			String LvarURL = LvarParametros.getProperty("url","");
			String LvarTIP = LvarParametros.getProperty("proceso","");
			String LvarChecksum = LvarParametros.getProperty("checksum","");
			PvarNOWEB = LvarParametros.getProperty("NOWEB", "0").equals("1");
			String LvarNOWEB_Port = LvarParametros.getProperty("port", "");

			PvarTKN = LvarTKN;
			GvarPrefs = Preferences.userNodeForPackage(Installer.class);

			// An os.name that is neither Windows nor Mac/Darwin is handled as Linux.
			if (System.getProperty("os.name").contains("Windows"))
			{
				PvarOS = "WIN";
			}
			else
			{
				if (System.getProperty("os.name").contains("Mac") || System.getProperty("os.name").contains("Darwin"))
					PvarOS = "MAC";
				else
					PvarOS = "LNX";
			}

			PvarCargando = new frmCargando();
			PvarCargando.setLocationRelativeTo(null);
			PvarCargando.setVisible(true);
			
			// Must run before installation, because the scripts and download URLs embed PvarWS.
			getWS(LvarURL);		

			String LvarJava = "";
			// Maps the runtime version to the JAR variant. For example "1.8.0_281" gives "8".
			// Appending "." lets both "11" and "11.0.2" match "11." while "110" does not, and any
			// "12…" also maps to "11". Other versions call getJavaError and leave LvarJava empty,
			// which FirmaDigitalServer_Install rejects if installation is needed.
			if (System.getProperty("java.version").startsWith("1.8.")) 
			{
				LvarJava = "8";
			}
			else if ((System.getProperty("java.version") + ".").startsWith("11."))
			{
				LvarJava = "11";
			}
			else if (System.getProperty("java.version").startsWith("12"))
			{
				LvarJava = "11";
			}
			else
			{
				AAA_InstallerVersion.getJavaError();
			}

			// "*" marks that no install path has been saved yet.
			PvarPathJAR = GvarPrefs.get("FirmaDigitalServer.Path","*");
			
			// Short-circuit order means the checksum is only computed once the path is known and
			// the file exists.
			if (PvarNOWEB || PvarPathJAR.equals("*") || !new File(PvarPathJAR).exists() || !Checksum.getChecksum(PvarPathJAR).equals(LvarChecksum))
			{
				FirmaDigitalServer_Install(LvarJava, LvarChecksum);
			}

			// DocSign opens FirmarArchivo from the installed JAR in a separate JVM and exits
			// without pinging or starting the server.
			if (LvarTIP.equals("DocSign"))
			{
				ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", PvarPathJAR, "-Djava.net.useSystemProxies=true", "com.telvenix.firmaDigital.FirmarArchivo");
				pb.start();
				System.exit(0);
			}
			
			// Leaves PvarSPort at "0" unless a server on the stored port answers "OK".
			FirmaDigitalServer_Ping();

			if (PvarSPort.equals("0"))
			{
				// In NOWEB mode the configured port is test-bound with a ServerSocket and then
				// stored as SSLport before the server starts. An empty or non-numeric value makes
				// Integer.valueOf throw, and that becomes the "cannot assign" message.
				if (PvarNOWEB)
				{
					try
					{
						int LvarPort = Integer.valueOf(LvarNOWEB_Port);
						ServerSocket s = new ServerSocket(LvarPort);
						LvarPort = s.getLocalPort();
						s.close();						
						GvarPrefs.put("FirmaDigitalServer.SSLport", LvarNOWEB_Port);						
					}
					catch (Exception e)
					{
						throw new Exception("No se puede asignar el Puerto "+LvarNOWEB_Port);
					}
				}

				try
				{
					// Returns with PvarSPort still "0" if no port shows up in Preferences within
					// about five seconds.
					FirmaDigitalServer_Start();									
				}			
				catch (Exception e) 
				{
					e.printStackTrace();
					sendErrorAndExit(e.getMessage());
				}	
				if (PvarSPort.equals("0"))
				{
					sendErrorAndExit("No se est\u00E1 ejecutando el FirmaDigitalServer");
				}
			}

			System.out.println("port="+PvarSPort);

			if (!PvarNOWEB)
			{
				try 
				{						
					// Writes the port to port.txt next to the JAR, for example
					// ~/FirmaDigital/lib/port.txt.
					String LvarFilePort = new File(PvarPathJAR).getParent()+File.separator+"port.txt";			 	
					PrintStream out = new PrintStream(LvarFilePort);
					out.println(PvarSPort);
					out.close();					
					
					// doHTTP throws unless the reply starts with OK, so a rejected port report
					// ends in sendErrorAndExit.
					doHTTP(PvarWS+"?METHOD=sendPort&token="+PvarTKN+"&port="+PvarSPort,true);

					// The SSL flag is set only after the file write and the port report both
					// succeed.
					GvarPrefs.put("FirmaDigitalServer.SSL", "1");
				}			
				catch (Exception e) 
				{
					e.printStackTrace();
					sendErrorAndExit(e.getMessage());
				}
			}
		
			System.exit(0);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			sendErrorAndExit(e.getMessage());
		}
	}
		
	/**
	 * Shows the message, reports it to the service with URL-encoding, and always exits with -1,
	 * even if the report itself fails.
	 */
	private static void sendErrorAndExit(String pMSG)
	{
		String LvarMSG;
		
		// Avoids a doubled prefix. "ERROR x" stays as is, "timeout" becomes "ERROR: timeout", and
		// null becomes "ERROR: null".
		if (pMSG != null && pMSG.startsWith("ERROR"))
			LvarMSG = pMSG;
		else
			LvarMSG = "ERROR: " + pMSG;
		
		// Hides the progress window so it does not sit over the modal dialog.
		if (PvarCargando != null) PvarCargando.setVisible(false);
		JOptionPane.showMessageDialog(null, LvarMSG);
			
		try 
		{
			doHTTP(PvarWS+"?METHOD=sendError&token="+PvarTKN+"&MSG="+URLEncoder.encode(LvarMSG,"UTF-8"),true);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}					
		System.exit(-1);
	}
	
	/**
	 * Returns the whole response body and throws an Exception whose message is that body when the
	 * body does not begin with "OK", so server error text passes straight to callers.
	 */
	public static String doHTTP(String pURL, boolean pGet) throws Exception
	{
		URL LvarURL;
		HttpURLConnection LvarConn = null;
		BufferedReader br = null;
		OutputStream os = null;
		OutputStreamWriter ow = null;
		ByteArrayInputStream bis = null;

		try
		{
			if (pGet)
			{
				LvarURL = new URL(pURL);
				LvarConn = (HttpURLConnection)LvarURL.openConnection();
				LvarConn.setReadTimeout(10000);
				LvarConn.setRequestProperty("Connection", "keep-alive");
				LvarConn.setRequestProperty("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
				LvarConn.setRequestProperty("Content-Type","text/html;charset=UTF-8");				
				LvarConn.setRequestMethod("GET");
			}
			else
			{
				// For POST, pURL must contain "?", or index 1 throws. The part before it is the
				// endpoint and the part after it becomes the form-encoded body.
				String[] LvarUrlArray = pURL.split("\\?");
				pURL = LvarUrlArray[0];
				String LvarParams = LvarUrlArray[1];
			
				LvarURL = new URL(pURL);
				LvarConn = (HttpURLConnection)LvarURL.openConnection();
				LvarConn.setReadTimeout(10000);				
				LvarConn.setDoInput(true);
				LvarConn.setDoOutput(true);
				LvarConn.setUseCaches(false);
				LvarConn.setRequestProperty("Connection", "keep-alive");
				LvarConn.setRequestProperty("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");				
				LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");				
				LvarConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				LvarConn.setRequestProperty("Content-Length", Integer.toString(LvarParams.length()));				
				LvarConn.setRequestMethod("POST");				
				
				os = LvarConn.getOutputStream();
				bis = new ByteArrayInputStream(LvarParams.getBytes("UTF-8"));
				byte[] buffer = new byte[4000];
				int bytesRead;
				// Copies the UTF-8 body to the connection in chunks of up to 4000 bytes.
				while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
				    os.write(buffer, 0, bytesRead);
				}				
				bis.close();
				bis = null;
				os.close();
				os = null;
			}
			
			LvarConn.connect();

	
			br = new BufferedReader(new InputStreamReader(LvarConn.getInputStream(),"utf-8"));
			String LvarRes = "";
			String LvarLin = "";
			// Joins lines with "\n" and adds no trailing newline, so lines "OK" and "x" give
			// "OK\nx".
			while (( LvarLin = br.readLine()) != null) 
				LvarRes = LvarRes+(LvarRes.equals("") ? "": "\n")+LvarLin;
	
			if (!LvarRes.startsWith("OK"))
				throw new Exception(LvarRes);
	
			return LvarRes;
		}
		finally
		{		
			if (bis != null)
				bis.close();
			if (os != null)
				os.close();
			if (ow != null)
				ow.close();
			if (LvarConn != null)
				LvarConn.disconnect();
			if (br != null)
				br.close();
		}
	}
	
	/**
	 * Keeps only the scheme, host, port and an optional /cfmx prefix of the given URL, then
	 * appends the fixed sign.cfc path.
	 */
	private static void getWS(String pUrl) throws Exception
	{	
		if (PvarNOWEB)
		{
			return;
		}
		
		URL LvarCodeBase = null;

		LvarCodeBase = new URL(pUrl);
		if (LvarCodeBase.getPort() != -1)
			PvarWS = LvarCodeBase.getProtocol() + "://" + LvarCodeBase.getHost() + ":" + LvarCodeBase.getPort();
		else
			PvarWS = LvarCodeBase.getProtocol() + "://" + LvarCodeBase.getHost() + ":" + (LvarCodeBase.getProtocol().startsWith("https") ? "443": "80");				
			
		if (LvarCodeBase.getPath().contains("/cfmx/"))
			PvarWS += "/cfmx";
				
		PvarWS += "/home/public/FirmaDigital/plugin/sign.cfc";					
	}	
		
	/**
	 * Stops old servers, writes scripts, downloads files, saves the path and verifies the JAR. The
	 * order matters, because the running server must stop before its JAR is replaced.
	 */
	private static void FirmaDigitalServer_Install(String pJava, String pChecksum) throws Exception
	{
		String LvarFirmaDigitalServer_jar = "";
		if (pJava.equals("8"))
			LvarFirmaDigitalServer_jar = "FirmaDigitalServer.jar";
		else if (pJava.equals("11"))
			LvarFirmaDigitalServer_jar = "FirmaDigitalServer.jar";
		else
		{
			sendErrorAndExit("No se ha implementado FirmaDigitalServer.jar para Java " + pJava);
		}
	
		// The JAR location is always rebuilt under the user home, whatever path was stored before.
		PvarPathJAR = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator + LvarFirmaDigitalServer_jar;
		
		// indexOf finds the separator before the name, and +1 keeps that separator. For
		// "/home/u/FirmaDigital/lib/FirmaDigitalServer.jar" this gives LIB
		// "/home/u/FirmaDigital/lib/" and FD "/home/u/FirmaDigital/".
		String LvarPathLIB = PvarPathJAR.substring(0,PvarPathJAR.indexOf(File.separator+LvarFirmaDigitalServer_jar)+1);
		String LvarPathFD = PvarPathJAR.substring(0,PvarPathJAR.indexOf(File.separator+"lib"+File.separator)+1);
				
		// Stops the message server and deletes its files, then stops the signing server, before
		// any file is overwritten.
		MessageServer_End(LvarPathLIB);
				
		FirmaDigitalServer_Stop();
		
		new File(LvarPathLIB).mkdirs();		
		
		// The NOWEB argument is passed to the server only by the start script of a NOWEB install.
		if (PvarNOWEB)
			generarScript(LvarPathLIB + "Server_Start", "Server", "NOWEB", false);
		else
			generarScript(LvarPathLIB + "Server_Start", "Server", "", false);
		
		generarScript(LvarPathLIB + "Server_Stop", "Server", "stop", false);
		generarScript(LvarPathLIB + "Server_Status", "Server", "status", false);
				
		// The test script gets the quoted service URL plus the value Checksum.getChkSumPlus
		// derives from the expected checksum.
		String LvarTestParams = "\"" + PvarWS + "\" " + Checksum.getChkSumPlus(pChecksum);
		
		generarScript(LvarPathLIB + "Server_Test", "ServerTest", LvarTestParams, false);
		
	
		generarScript(LvarPathLIB + "FirmarArchivo", "FirmarArchivo", "", false);
		// Background copy in the FirmaDigital folder. The Mac and Linux desktop links below point
		// at it.
		generarScript(LvarPathFD + "FirmarArchivo", "FirmarArchivo", "background", true);

		generarStartup();
				
		// The library is fetched before the JAR. Either failure throws out of this method before
		// the path is saved.
		doDownload("FirmaDigitalServer.lib",LvarPathLIB, "Download lib");

		doDownload(LvarFirmaDigitalServer_jar,LvarPathLIB, "Download");
		
		// Saved only after both downloads succeed, so a failed download leaves the previously
		// stored path unchanged.
		GvarPrefs.put("FirmaDigitalServer.Path", PvarPathJAR);
		
		try
		{
			// Shortcut errors are only printed, and installation continues.
			if (PvarOS.equals("WIN"))
			{				
				try 
				{				 	
					// Files.copy fails if the icon already exists, and the empty catch then keeps
					// the existing icon.
					File LvarResource = new File(LvarPathFD+"fd.ico");
					try (InputStream LvarIS = Installer.class.getResourceAsStream("/com/telvenix/firmaDigital/fd.ico")) {
						Files.copy(LvarIS, LvarResource.getAbsoluteFile().toPath());
					}
				}
				catch (Exception e) 
				{
				}
			
				// The old shortcut is deleted first, because Files.copy would otherwise fail with
				// the target present.
				File LvarResource = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs.lnk");
				if (LvarResource.exists())
					LvarResource.delete();							
				
				try (InputStream LvarIS = Installer.class.getResourceAsStream("/com/telvenix/firmaDigital/FirmarDocs.lnk")) {
					Files.copy(LvarIS,LvarResource.getAbsoluteFile().toPath());
				}
			}
			else if (PvarOS.equals("MAC"))
			{
				doDownload("libASEP11.dylib",LvarPathLIB, "Download driver");
				
				File LvarLnk = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs");
				// createSymbolicLink throws if the link already exists. The outer catch only
				// prints this.
				Files.createSymbolicLink(LvarLnk.toPath(), Paths.get(LvarPathFD+"FirmarArchivo.command"));
				LvarLnk.setExecutable(true);
			}
			else
			{									
				File LvarLnk = new File(getDesktopPath(PvarOS) + File.separator + "FirmarDocs");
				Files.createSymbolicLink(LvarLnk.toPath(), Paths.get(LvarPathFD+"FirmarArchivo.sh"));
				LvarLnk.setExecutable(true);
			}
		}
		catch(Exception ee)
		{
			System.out.println("No pudo crear el Shurtcut de FirmarDocs: "+ee);
		}
								
		System.out.println("Iniciando...");
		PvarCargando.setString("Iniciando...");
						
		// Final check: the JAR must exist and match the expected checksum, or the process exits.
		if (!new File(PvarPathJAR).exists())
		{
			sendErrorAndExit("No ha sido instalado el Servidor FirmaDigitalServer");
		}
		
		String LvarChkSum = Checksum.getChecksum(PvarPathJAR);
		if (!LvarChkSum.equals(pChecksum))
		{
			sendErrorAndExit("Error de checksum al instalar el Servidor FirmaDigitalServer");
		}
	}
	
	/**
	 * Makes the server start at login. Errors are printed and never propagated.
	 */
	private static void generarStartup() throws Exception
	{
		try
		{
			if (PvarOS.equals("WIN"))
			{
				// Tries three Startup folder layouts and falls back to the first one when none
				// exists. In that case writing the script can fail, which is only printed.
				String LvarStartup = System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\";
				if (!new File(LvarStartup).exists()) {
					LvarStartup = System.getProperty("user.home") + "\\Start Menu\\Programs\\Startup\\";
					if (!new File(LvarStartup).exists()) {
						LvarStartup = System.getProperty("user.home") + "\\Men\u00FA Inicio\\Programas\\Inicio\\";
						if (!new File(LvarStartup).exists()) {
							LvarStartup = System.getProperty("user.home") + "\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\";						
						}
					}
				}
				
				generarScript(LvarStartup + "FirmaDigitalServer", "Server", "background", true);
				
				return;
			}
	
			String LvarStartup = System.getProperty("user.home") + "/.profile";
			
			// Uses java from PATH, while FirmaDigitalServer_Start uses the current runtime's
			// java.home.
			String LvarJava = "nohup java -cp \"" + PvarPathJAR + "\" -Djava.net.useSystemProxies=true -Dorg.slf4j.simpleLogger.defaultLogLevel=off com.telvenix.firmaDigital.Server </dev/null >/dev/null 2>&1 &";			
			
			// The appended line contains the JAR name FirmaDigitalServer.jar, so on the next run
			// the scan below finds it and nothing is added twice.
			if (new File(LvarStartup).exists())
			{
				BufferedReader LvarIS = null;
				String LvarLine = null;
				boolean LvarAdd = true;
				try
				{
	    			LvarIS = new BufferedReader(new FileReader(LvarStartup));
	    			while ((LvarLine = LvarIS.readLine()) != null)
	    			{
	    				if (LvarLine.contains("FirmaDigitalServer"))
				    	{
	    					LvarAdd = false;
	    					break;
				    	}
	    			}
				}
				finally 
				{
					if (LvarIS != null) {
						LvarIS.close();
					}
					LvarIS = null;
				}
				if (LvarAdd)
				{
					PrintWriter pw = null;
				    try
				    {
				        File file = new File(LvarStartup);						        
				        FileWriter fw = new FileWriter(file,true);
				        BufferedWriter bw = new BufferedWriter(fw);
				        pw = new PrintWriter(bw);
				        
				        pw.println("");
						pw.println(LvarJava);
				    }
				    finally {
				        if (pw != null) {
				            pw.close();
				        }
				    }					
				}
			}
			else
			{
				// With no .profile, a new one is created holding only the shebang and the launch
				// line.
				PrintStream out = null;
				try 
				{
					out = new PrintStream(LvarStartup);				 
					out.println("#!/bin/bash");
					out.println(LvarJava);
				}
				finally 
				{
					if (out != null) 
					{
						try 
						{
							out.close();
						} 
						catch (Exception e3) 
						{
							e3.printStackTrace();
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			System.out.println("Error en generarStartup: "+e.getMessage());
		}
	}
	
	/**
	 * Writes a launcher script next to pName and marks it executable. For example, on Linux
	 * ("…/lib/Server_Stop", "Server", "stop", false) writes Server_Stop.sh containing a shebang,
	 * the java command for class Server with argument stop, and a read prompt.
	 */
	private static void generarScript(String pName, String pClass, String pArgs, boolean pBackground) throws Exception
	{
		PrintStream out = null;
		String LvarBatch = null;
		try 
		{
			if (PvarOS.equals("WIN"))
			{
				LvarBatch = pName + ".bat";
			}
			else if (PvarOS.equals("MAC"))
			{
				LvarBatch = pName + ".command";
			}
			else
			{
				LvarBatch = pName + ".sh";
			}

			// The extension depends on the OS: .bat on Windows, .command on Mac, .sh otherwise.
			out = new PrintStream(LvarBatch);
			String LvarJava_Ini = "";
			String LvarJava_Fin = "";

			if (PvarOS.equals("WIN"))
			{
				// Background on Windows starts minimized with an empty title. Foreground uses "@"
				// to hide the echoed command.
				if (pBackground)
					LvarJava_Ini = "START /MIN \"\" ";
				else
					LvarJava_Ini = "@";
	
				LvarJava_Fin = "";
			}
			else
			{
				out.println("#!/bin/bash");
				if (pBackground)
				{
					LvarJava_Ini = "nohup ";
					LvarJava_Fin = " </dev/null >/dev/null 2>&1 &";
				}
				else
				{					
					LvarJava_Fin = "";
				}
			}
						
			// Arguments go before the redirection suffix, so a background line reads "nohup java …
			// Server background </dev/null >/dev/null 2>&1 &".
			if (!pArgs.equals(""))
				LvarJava_Fin = " " + pArgs + LvarJava_Fin;
			
			// Background launches turn off slf4j logging, while foreground launches turn on
			// deployment tracing instead.
			if (pBackground)
				out.println(LvarJava_Ini + "java -cp \"" + PvarPathJAR + "\" -Djava.net.useSystemProxies=true -Dorg.slf4j.simpleLogger.defaultLogLevel=off com.telvenix.firmaDigital."+pClass+LvarJava_Fin);
			else
				out.println(LvarJava_Ini + "java -cp \"" + PvarPathJAR + "\" -Djava.net.useSystemProxies=true  -Ddeployment.trace=true -Ddeployment.trace.level=all com.telvenix.firmaDigital."+pClass+LvarJava_Fin);
			
			// Background scripts exit on their own. Foreground ones wait for a key so the output
			// stays visible.
			if (PvarOS.equals("WIN"))
			{
				if (pBackground)
					out.println("exit");
				else
					out.println("pause");
			}
			else
			{
				if (pBackground)
				{
					out.println("sleep 0.1");
					out.println("exit");
				}
				else
				{
					out.println("read -rsp $'Press enter key to continue . . . \n'");
				}
			}
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			throw(e1);					
		}
		finally 
		{
			if (out != null) 
			{
				try 
				{
					out.close();
				} 
				catch (Exception e3) 
				{
					e3.printStackTrace();
				}
			}
		}
		
		// The result of setExecutable is ignored. It matters for the .sh and .command files on Mac
		// and Linux.
		try
		{
			File LvarLnk = new File(LvarBatch);
			LvarLnk.setExecutable(true);
		}
		catch(Exception ee)
		{
			
		}
	}

	/**
	 * Launches the server class from the installed JAR with the current runtime, then polls
	 * Preferences for its port.
	 */
	private static void FirmaDigitalServer_Start() throws Exception 
	{	
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", PvarPathJAR, "-Djava.net.useSystemProxies=true", "-Dorg.slf4j.simpleLogger.defaultLogLevel=off", "com.telvenix.firmaDigital.Server");
		// flush writes values stored earlier in this run, such as the NOWEB port, to the backing
		// store before the new process starts.
		GvarPrefs.flush();
		pb.start();
		
		// The server publishes its port in the preferences once it is listening
		for (int i=1;i<=5;i++)
		{
			// sync reloads values written by the other process. Five one-second tries allow about
			// 5 s before the port stays "0".
			Thread.sleep(1000);
			GvarPrefs.sync();
			PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");	
			if (!PvarSPort.equals("0"))
				break;
		}
	}	
	
	/**
	 * Checks that a server is alive on the stored port over TLS to localhost and sets PvarSPort to
	 * "0" if not.
	 */
	private static void FirmaDigitalServer_Ping() throws Exception
	{
		try
		{
			// A stored "0" skips the check entirely and keeps "0".
			PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");	
			if (!PvarSPort.equals("0"))
			{		
				SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();

				PvarSocket = (SSLSocket) f.createSocket("localhost", Integer.valueOf(PvarSPort));			
				PvarSocket.startHandshake();
					
				PvarIn = new BufferedReader(new InputStreamReader(PvarSocket.getInputStream()));
	            PvarOut = new PrintWriter(PvarSocket.getOutputStream(), true);
	            
	            PvarOut.println("ping");
	            
	            // A closed connection makes readLine return null, and equals then throws. The
	            // catch turns that, a refused connection or a failed handshake into port "0".
	            String LvarLine = PvarIn.readLine();
	           
	            PvarOut.close();
	            PvarIn.close();
	            PvarSocket.close();
	            
	            if (!LvarLine.equals("OK"))
	            {
	            	PvarSPort = "0";
	            }      
	        }
		}
		catch (Exception ee)
		{
			try { if (PvarSocket != null) PvarSocket.close(); } catch (Exception e) {}
			PvarSPort = "0";
		}
	}
	
	/**
	 * Asks a running server to stop by sending "bye" over TLS. The stored SSLport preference is
	 * left unchanged.
	 */
	private static void FirmaDigitalServer_Stop() throws Exception
	{
		try
		{
			PvarSPort = GvarPrefs.get("FirmaDigitalServer.SSLport","0");	
			if (!PvarSPort.equals("0"))
			{		
				SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();

				PvarSocket = (SSLSocket) f.createSocket("localhost", Integer.valueOf(PvarSPort));			
				PvarSocket.startHandshake();
					
				PvarIn = new BufferedReader(new InputStreamReader(PvarSocket.getInputStream()));
	            PvarOut = new PrintWriter(PvarSocket.getOutputStream(), true);
	            
	            PvarOut.println("bye");                       
	            
	            String LvarLine = PvarIn.readLine();

	            PvarOut.close();
	            PvarIn.close();
	            PvarSocket.close();
	            
	            // Waits one second after "Stopping..." so the server can release the JAR before it
	            // is replaced.
	            if (LvarLine.equals("Stopping..."))
				{
	            	Thread.sleep(1000);
				}
	        }				
		}
		catch (Exception ee)
		{
			try { if (PvarSocket != null) PvarSocket.close(); } catch (Exception e) {}
			PvarSPort = "0";
		}
	}
	
	/**
	 * Stops an older message server over plain TCP, not TLS, clears its stored port, and removes
	 * its files from pOutPath. Errors are only printed.
	 */
	private static void MessageServer_End(String pOutPath) throws Exception
	{	
		try
		{
			Socket LvarSocket = null;
				
			String LvarSPort = GvarPrefs.get("MessageServer.port","0");	
			if (!LvarSPort.equals("0"))
			{
				LvarSocket = new Socket("localhost", Integer.valueOf(LvarSPort));			
					
				PvarIn = new BufferedReader(new InputStreamReader(LvarSocket.getInputStream()));
	            PvarOut = new PrintWriter(LvarSocket.getOutputStream(), true);
	            
	            PvarOut.println("bye");                       
	            
	            String LvarLine = PvarIn.readLine();

	            PvarOut.close();
	            PvarIn.close();
	            LvarSocket.close();
	            
	            // Reset right after the exchange, so later runs skip the connection attempt.
	            GvarPrefs.put("MessageServer.port","0");
	    		
	    		if (LvarLine.equals("Stopping..."))
				{
	    	    	Thread.sleep(1000);
				}
	        }

			// The three scripts are deleted only when FirmaDigitalSign.jar is present.
			if (new File(pOutPath + "FirmaDigitalSign.jar").exists())
			{
				try { new File(pOutPath + "FirmaDigitalSign.jar").delete(); } catch (Exception e) {}	
				try { new File(pOutPath + "MessageServer_Start.bat").delete(); } catch (Exception e) {}	
				try { new File(pOutPath + "MessageServer_Stop.bat").delete(); } catch (Exception e) {}
				try { new File(pOutPath + "MessageServer_Status.bat").delete(); } catch (Exception e) {}
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}
	
	/**
	 * Puts pName into pOutPath by copying from the working directory in NOWEB mode, or by download
	 * otherwise, replacing any existing file.
	 */
	private static void doDownload(String pName, String pOutPath, String pTitle) throws Exception 
	{		
		if (PvarNOWEB)
		{
			File LvarOri = new File("./"+pName);
			File LvarDst = new File(pOutPath+pName);
			if (LvarDst.exists())
				LvarDst.delete();
			Files.copy(LvarOri.toPath(),LvarDst.toPath());
			return;
		}
		
		BufferedInputStream in = null;
		FileOutputStream out = null;
		long LvarRemoteSize = 0;
		
		String LvarUrlPath;
		if (PvarNOWEB)
		{
			LvarUrlPath = "file://"+new File(".").getCanonicalPath()+"/"+pName;		
		}
		else
		{
			// "…/plugin/sign.cfc" becomes "…/plugin/lib/<name>?ts=<millis>". The timestamp makes
			// each URL unique, alongside setUseCaches(false).
			LvarUrlPath = PvarWS.replaceFirst("/sign.cfc", "/lib/"+pName+"?ts="+new Date().getTime());
		}
				
		String LvarOutPath = pOutPath + pName;
		
		try 
		{	
			if (new File(LvarOutPath).exists())
				new File(LvarOutPath).delete();				
				
			URL url = new URL(LvarUrlPath);				
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			// getContentLength returns -1 when the size is unknown.
			LvarRemoteSize = conn.getContentLength();				
			if (LvarRemoteSize < 0)
			{
				System.out.println("Tama\u00F1o de Archivo: desconocido");
				PvarCargando.setString("Tama\u00F1o de Archivo: desconocido");
			}
			else
			{
				System.out.println("Tama\u00F1o de Archivo: " + LvarRemoteSize);
			}
				
			PvarCargando.setVisible(true);
			
			in = new BufferedInputStream(url.openStream());
			out = new FileOutputStream(LvarOutPath);
			byte data[] = new byte[1024];						
			int LvarCount;
			// A double sum keeps the division fractional. For example, 512 of 2048 bytes gives
			// floor(25.0) = 25%.
			double LvarSumCount = 0;
			long LvarPorc = 0;
			long LvarPorcAnt = -1;
			
			System.out.println(pTitle+"...");
			while ((LvarCount = in.read(data, 0, 1024)) != -1) 
			{
				out.write(data, 0, LvarCount);
				LvarSumCount += LvarCount;
				LvarPorc = Math.round(Math.floor((LvarSumCount/LvarRemoteSize)*100));
				// The label updates only when the whole percent rises. With size -1 the first
				// value is about -102400, which never exceeds -1, so the "unknown" label stays.
				if (LvarPorc > LvarPorcAnt)
				{
					PvarCargando.setString(pTitle + ": " + LvarPorc + "%");
					LvarPorcAnt = LvarPorc;
				}
			}			
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			throw(e1);		
		}
		finally 
		{
			if (in != null) 
			{
				try 
				{
					in.close();
				} 
				catch (Exception e2) 
				{
					e2.printStackTrace();
				}
			}
	
			if (out != null) 
			{
				try 
				{
					out.close();
				} 
				catch (Exception e3) 
				{
					e3.printStackTrace();
				}
			}	
				
			// Hidden after every download, whether it succeeded or failed.
			PvarCargando.setVisible(false);
		}

		// A size check is done only when the size was known. A mismatch deletes the partial file
		// and throws.
		if (LvarRemoteSize > 0 && LvarRemoteSize != new File(LvarOutPath).length())
		{
			new File(LvarOutPath).delete();
			
			throw new Exception("Tama\u00F1o del Archivo salvado no coincide con el original");
		}
	}
	
	/**
	 * Returns the desktop folder from the registry on Windows or from xdg-user-dir elsewhere. Any
	 * failure falls back to user.home/Desktop.
	 */
	public static String getDesktopPath(String pOS) throws Exception
	{
		String LvarDesktopPath = null;
		
		try
		{			
	        if (PvarOS.equals("WIN"))
	        {
				String LvarLine = null;
				// If the command cannot start, exec throws, and the empty catch leaves the path
				// null for the fallback.
				Process process = Runtime.getRuntime().exec(DESKTOP_FOLDER_CMD);
				
		        // Output is read on a separate thread while waitFor blocks, so a full output pipe
		        // cannot stall the child process.
		        StreamReader reader = new StreamReader(process.getInputStream());
		        
		        reader.start();
		        process.waitFor();
		        reader.join();
		        
		        LvarLine = reader.getResult();
		        // Takes the text after REG_SZ on the query's output line, trimmed, as the desktop
		        // path.
		        int p = LvarLine.indexOf(REGSTR_TOKEN);
		        LvarDesktopPath = LvarLine.substring(p + REGSTR_TOKEN.length()).trim();
	        }
	        else
	        {
				Process process = Runtime.getRuntime().exec("xdg-user-dir DESKTOP");

		        StreamReader reader = new StreamReader(process.getInputStream());
		        
		        reader.start();
		        process.waitFor();
		        reader.join();
		        
		        LvarDesktopPath = reader.getResult();
	        }
			
		} 
		catch(Exception ex){			
		}
		if (LvarDesktopPath == null)
		{
			LvarDesktopPath = System.getProperty("user.home") + "/Desktop";
		}
		else
		{
			// Removes line separators left in the command output, such as xdg-user-dir's trailing
			// newline.
			LvarDesktopPath = LvarDesktopPath.replace(System.getProperty("line.separator"),"");
		}
		
		return LvarDesktopPath;
	}
	
    /**
     * Thread that reads a stream to its end and collects it as text.
     */
    static class StreamReader extends Thread 
    {
        private InputStream is;
        private StringWriter sw;
         
        StreamReader(InputStream is) 
        {
            this.is = is;
            sw = new StringWriter();
        }
         
        /**
         * Each byte is written as the char of the same value, with no charset decoding. A read
         * error silently ends collection, keeping what was read so far.
         */
        @Override
        public void run() 
        {
            try 
            {
                int c;
                while ((c = is.read()) != -1)
                    sw.write(c);
            }
            catch (Exception e) 
            {
            	
            }
        }
        
        /**
         * Read this only after join, as getDesktopPath does, or the text may be incomplete.
         */
        String getResult() 
        {
            return sw.toString();
        }
    }
    
	/**
	 * Upper-case digits, indexed by nibble value 0–15.
	 */
	private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Turns each byte into two upper-case hex digits, high nibble first, so {0x0A, (byte)0xFF}
	 * gives "0AFF". null gives "NULL" and an empty array gives "".
	 */
	public static String byteArrayToHexString(byte[] bs) 
		{
	        if (bs == null) return "NULL";
	        char[] hexChars = new char[bs.length * 2];
	        for ( int j = 0; j < bs.length; j++ ) 
	        {
	            // Masking with 0xFF stops sign extension: (byte)0xFF is -1, and -1 >>> 4 would
	            // index far past the table.
	            int v = bs[j] & 0xFF;
	            hexChars[j * 2] = hexArray[v >>> 4];
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        return new String(hexChars);
	    }
}
