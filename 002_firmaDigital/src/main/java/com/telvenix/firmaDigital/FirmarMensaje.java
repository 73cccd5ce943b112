/*
 * Shows a small always-on-top window that asks for a smart-card PIN and then signs an XML document
 * (XAdES baseline LT) or a PDF (PAdES baseline LT), either as one document or as a list. The entry
 * points choose a mode. In the local mode the result is written into a ServerLocalResp holder. In
 * the web mode, with no holder, the frame talks to a web service through doHTTP. frmLoad or
 * frmLoadEspecial parses the arguments, starts a three-minute Timeout watchdog, probes the card
 * and only then shows the window. Pressing Firmar hands the PIN to a FirmarAsinc thread that runs
 * sbFirmar. Both sbFirmar's finally block and sendErrorAndExit log out of the card and dispose the
 * frame. The volatile PvarActive flag tells the watchdog whether a PIN is still awaited, and
 * PvarERR tells the load methods that an error was already reported.
 */
package com.telvenix.firmaDigital;

import com.auth0.jwt.interfaces.Claim;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * One instance serves one signing request: the Pvar fields below carry that request's parameters,
 * payload and card session between the load method, the button handlers, the signing thread and
 * the watchdog thread.
 */
public class FirmarMensaje extends JFrame
{
    /**
     * The look and feel is set before initComponents so the new components pick it up; any failure
     * is swallowed and the default look stays.
     */
    public FirmarMensaje()
    {
        try {UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());} catch(Exception ex) { }
        initComponents();
    }

    /**
     * Builds the widgets and the GroupLayout only; the final window height, the default button and
     * which buttons are visible are set later by the load methods.
     */
    private void initComponents()
    {
        jPanel1 = new JPanel();
        icoSC = new JLabel();
        jLabel2 = new JLabel();
        txtPIN = new JPasswordField();
        cboCache = new JComboBox();
        lblTitulo = new JLabel();
        icoFD = new JLabel();
        btnFirmar = new JButton();
        btnCancelar = new JButton();
        btnVer = new JButton();
        barActivo = new JProgressBar();
        btnAbout = new JLabel();

        // Closing the window is not allowed to silently hide it: the listener below routes it to
        // formWindowClosing, which reports an error just like Cancelar.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setBackground(new Color(0, 255, 51));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setUndecorated(true);
        setResizable(false);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new Color(213, 229, 252));

        icoSC.setIcon(new ImageIcon(getClass().getResource("/com/telvenix/firmaDigital/sc.jpg"))); // NOI18N

        jLabel2.setText("Favor digite el PIN de la Firma Digital:");

        cboCache.setFont(new Font("Tahoma", Font.PLAIN, 10)); // NOI18N
        // These choices control how long the PIN is remembered; the combo box is handed to
        // Cache.setPIN_and_Cache when the form loads and to Cache.storePIN after a correct PIN.
        cboCache.setModel(new DefaultComboBoxModel(new String[] { "No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos" }));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(icoSC)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cboCache, 0, 0, Short.MAX_VALUE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(cboCache, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(icoSC))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblTitulo.setFont(new Font("Verdana", Font.BOLD, 12)); // NOI18N
        lblTitulo.setText("Firma de Mensaje con FirmaDigital:");

        icoFD.setIcon(new ImageIcon(getClass().getResource("/com/telvenix/firmaDigital/fd.jpg"))); // NOI18N

        btnFirmar.setText("Firmar");
        btnFirmar.setNextFocusableComponent(btnCancelar);
        btnFirmar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnFirmarActionPerformed(evt);
            }
        });

        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        btnVer.setLabel("Ver XML");
        btnVer.setNextFocusableComponent(btnCancelar);
        btnVer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnVerActionPerformed(evt);
            }
        });

        barActivo.setFocusable(false);
        // The bar animates without a known end and stays hidden until btnFirmar starts the
        // background signing.
        barActivo.setIndeterminate(true);
        barActivo.setString("Firmando...");
        barActivo.setStringPainted(true);

        btnAbout.setText(" ? ");
        btnAbout.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        btnAbout.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                btnAboutMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(barActivo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		    	.addGroup(layout.createSequentialGroup()
			    .addComponent(lblTitulo)
			    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			    .addComponent(btnAbout))
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
			    .addComponent(jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			    .addGroup(layout.createSequentialGroup()
				.addComponent(btnFirmar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnVer, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(icoFD)
                .addGap(6, 6, 6))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(lblTitulo)
			.addComponent(btnAbout))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnFirmar)
                    .addComponent(btnCancelar)
                    .addComponent(btnVer))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(barActivo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(icoFD, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    private void btnCancelarActionPerformed(ActionEvent evt)
    {
        btnCancel();
    }

    private void btnFirmarActionPerformed(ActionEvent evt)
    {
        btnFirmar();
    }

    private void btnVerActionPerformed(ActionEvent evt)
    {
        btnVer();
    }

    /**
     * Treated the same as pressing Cancelar, so the caller always gets an error result instead of
     * waiting for a response that never comes.
     */
    private void formWindowClosing(WindowEvent evt)
    {
        sendErrorAndExit("No se digit\u00f3 el PIN");
    }

    private void btnAboutMouseClicked(MouseEvent evt)
    {
        new Ver_Licencias(this);
    }

    /**
     * Loading window shown while arguments are parsed and the card is probed; it is created at the
     * start of both load methods, before any step that can reach sendErrorAndExit.
     */
    private frmCargando              PvarCargando       = null     ;
    /**
     * Card session opened during load and used again in sbFirmar; each cleanup path logs out and
     * sets it to null so that a second cleanup skips the logout.
     */
    private SmartCard                PvarSmartCard                 ;
    /**
     * Element 0 is the request token. Element 1 is compared with "isEspecial" in sbFirmar. Element
     * 2 is passed as the second argument of SmartCard.readData when signing.
     */
    private String[]                 PvarParam          = null     ;
    private String                   PvarWS             = ""       ;
    /**
     * Raw token used by sendErrorAndExit in its sendError call: args[0] in frmLoad, or the JWT
     * token claim in frmLoadEspecial.
     */
    private String                   PvarTKN            = ""       ;
    /**
     * AES key generated in web mode; it is sent RSA-encrypted in initTokenJWS and later used to
     * encrypt the certificate and signature in sbFirmar.
     */
    private String                   PvarSKey           = ""       ;
    private boolean                  PvarBtnVer         = false    ;
    /**
     * Set by sendErrorAndExit; the load methods check it to stop before showing the window, and it
     * also stops a second sendError call to the web service.
     */
    private boolean                  PvarERR            = false    ;
    private Date                     PvarNOW            = new Date();
    private String                   PvarTipoMSG        = ""       ;
    private boolean                  PvarSrv            = false    ;
    /**
     * Volatile because the Timeout thread reads it while the UI and signing threads write it; true
     * only while the form is waiting for a PIN.
     */
    private volatile boolean         PvarActive         = false    ;
    private byte[]                   PvarPDF                       ;
    private String                   PvarXML            = ""       ;
    /**
     * Non-empty only for list requests: the text after the "ARRAY:" prefix, holding compressed
     * items separated by character 30.
     */
    private String                   PvarARR            = ""       ;
    private boolean                  PvarIsWeb          = false    ;
    private ServerLocalResp          PvarServerLocalResp= null     ;
    private static final Logger LOGGER = Logger.getLogger("com.telvenix.firmaDigital.FirmarMensaje");


    /**
     * Local command-line mode: a fresh holder is linked to the frame both ways before loading.
     * Whatever getRespuesta yields, or the message of its exception, is printed to standard
     * output, and System.exit(0) then ends the process.
     */
    public static void main(String[] args) throws Exception
    {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = false;
        ServerLocalResp LvarResp = new ServerLocalResp();
        LvarSign.PvarServerLocalResp = LvarResp;
        LvarResp.PvarPantalla = LvarSign;
        LvarSign.frmLoad(args);
        try { System.out.println(LvarResp.getRespuesta()); } catch (Exception e) { System.out.println(e.getMessage()); }
        System.exit(0);
    }

    /**
     * PvarSrv marks a server launch. A null holder switches to web mode, where results go over
     * HTTP. Otherwise the holder is linked back to this frame through PvarPantalla.
     */
    public static void mainForServer(String[] args, ServerLocalResp pServerLocalResp) throws Exception
    {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = true;
        LvarSign.PvarIsWeb = (pServerLocalResp == null);
        if (!LvarSign.PvarIsWeb)
        {
            LvarSign.PvarServerLocalResp = pServerLocalResp;
            LvarSign.PvarServerLocalResp.PvarPantalla = LvarSign;
        }
        LvarSign.frmLoad(args);
    }
    
    
    /**
     * Same setup as the array variant, but the single argument is a JWT that frmLoadEspecial
     * decodes.
     */
    public static void mainForServer(String args, ServerLocalResp pServerLocalResp) throws Exception
    {
        FirmarMensaje LvarSign = new FirmarMensaje();
        LvarSign.PvarSrv = true;
        LvarSign.PvarIsWeb = (pServerLocalResp == null);
        if (!LvarSign.PvarIsWeb)
        {
            LvarSign.PvarServerLocalResp = pServerLocalResp;
            LvarSign.PvarServerLocalResp.PvarPantalla = LvarSign;
        }
        LvarSign.frmLoadEspecial(args);
    }

    /**
     * The order matters: PvarActive is set first so the watchdog can act, and the loading window
     * appears before the slow steps. The arguments are then parsed according to the mode, the
     * watchdog is started and the card is probed. Any exception goes to sendErrorAndExit, which
     * sets PvarERR so the method returns before showing the form.
     */
    private void frmLoad(String[] args) throws Exception
    {
        PvarActive = true;
        PvarCargando = new frmCargando();
        PvarCargando.setLocationRelativeTo(null);
        PvarCargando.setVisible(true);

        if(AAA_InstallerVersion.estaJavaNoCertificado())
        {
           JOptionPane.showMessageDialog(this, AAA_InstallerVersion.getJavaError());
           System.exit(-1);
        }
      
        try
        {           
            // Web arguments: 0 token, 1 RSA-encrypted check data, 2 payload, 3 Ver flag, 5 type, 6
            // title, 7 hex-encoded service URL. Local arguments: 0 token, 1 type, 2 payload, and
            // optionally 3 Ver flag and 4 title.
            PvarTKN = args[0];
            if (PvarIsWeb)  //Es invocado desde el WebBrowser (Applet)
            {
                if (args.length < 8) throw new Exception("ERROR: No se envio el url del WS");
                
                // The hex text is turned into bytes and then into a String with the platform
                // default charset.
                PvarWS = new String(Criptografia.hexStringToByteArray(args[7]));

                //Leer data encriptada y validarla
                PvarParam = getParam(args);

                // The 180-second watchdog starts here, before initTokenJWS, so a hanging service
                // call or a slow card probe also counts against the time allowed for the PIN.
                new Thread(new Timeout(this, PvarWS + "?METHOD=sendError&token=" + PvarParam[0])).start();

                // The session key travels with the token and the second decrypted field,
                // RSA-encrypted, in a GET; doHTTP throws unless the reply starts with "OK", which
                // ends in the catch below.
                PvarSKey = Criptografia.AES_generateSecretKey();
                String LvarData = PvarParam[0] + "," + PvarParam[1] + "," + PvarSKey;
                LvarData = Criptografia.RSA_encrypt(LvarData);
                doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
            }
            else //Es invocado desde el Server
            {
                new Thread(new Timeout(this, "")).start();
                // Local mode has no encrypted check data, so the token fills both of the first two
                // slots and a fixed label takes the third.
                PvarParam = new String[3];
                PvarParam[0] = args[0];
                PvarParam[1] = args[0];
                PvarParam[2] = "LlaveDeFirma";
                if(args.length < 2) throw new Exception("No se envi"+ (char)243 +" el tipo ni el documento a firmar");
                if(args.length < 3) throw new Exception("No se envi"+ (char)243 +" el documento a firmar");
                PvarTipoMSG = args[1];
                btnVer.setText("Ver " + PvarTipoMSG);

                // A list payload is kept compressed here and unpacked item by item in sbFirmar; a
                // single XML is unpacked to text and a single PDF to bytes; any other type is
                // rejected.
                if (args[2].startsWith("ARRAY:")) PvarARR = args[2].substring(6);
                else if (PvarTipoMSG.equals("XML")) PvarXML = Criptografia.zipDecompressToString(args[2]);
                else if (PvarTipoMSG.equals("PDF")) PvarPDF = Criptografia.zipDecompressToByteArray(args[2]);
                else throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");

                // Ver is shown when no flag is sent, shown only for "1" otherwise, and hidden for
                // lists. For example, three arguments give true, and args[3] = "0" gives false.
                if (args.length < 4) PvarBtnVer = true;
                else PvarBtnVer = args[3].equals("1");
                if (!PvarARR.equals("")) PvarBtnVer = false;
                
                if (args.length < 5) lblTitulo.setText("Firma de Mensaje " + PvarTipoMSG);
                else lblTitulo.setText(args[4]);
                
            }
 
            //Verificar coneccion. aqui abre la ventana del token
            PvarSmartCard = new SmartCard();
            // The card is probed with a four-character dummy PIN and an empty second argument; the
            // result is ignored, and only an exception from readData stops the load.
            char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
            PvarSmartCard.readData(LvarVerificarConeccion, "");

        }
        
        catch (Exception e)
        {
        	e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }

        if (PvarERR)  //Si fue por error, salir sin hacer nada mas
        {
            // The flag is reset so the frame's state is clean, and the method returns because
            // sendErrorAndExit has already hidden and disposed the window.
            PvarERR = false;
            return;
        }

        pack();

        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnFirmar);
        barActivo.setVisible(false);

        Rectangle r1 = getBounds();
        Rectangle r2 = btnFirmar.getBounds();

        // The height is cut to just below the buttons. For example, btnFirmar at y = 200 with
        // height 23 gives 200 + round(57.5) = 258.
        r1.height = r2.y + (int ) Math.round(r2.height * 2.5);
        setBounds(r1);

        // The remembered PIN is cleared first, then Cache is given the PIN field and the remember
        // choice to set up for this form.
        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);

        btnVer.setVisible(PvarBtnVer);

        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }
    
    /**
     * Checks web-mode arguments before anything is shown. It rejects the expired-token marker,
     * RSA-decrypts args[1] with the public key, checks that the first field equals the token and
     * that field 3 is a SHA-1 digest of the token and payload, and then loads the type, payload,
     * title and button text. The decrypted fields are returned and become PvarParam.
     */
    public String[] getParam(String[] args) throws Exception
    {
    	if(args[1].equals("A1A2A3"))//cuando el token no pudo validarse se envia un parametro "A1A2A3"
    	{
    		throw new Exception("ERROR: El token ha expirado");
    	}
    	
        
        //Obtener la Key Para desencryptar los datos
        AsymmetricKeyParameter k = Criptografia.RSA_getPublicKey();

        // Appending ",0" keeps empty trailing fields, which split would otherwise drop. For
        // example, "T,x,," alone splits to ["T","x"], but "T,x,,,0" splits to ["T","x","","","0"].
        String[] LvarData = (Criptografia.RSA_decrypt(args[1], k) + ",0").split(",");
       //Verificar que sea el token
        if (!LvarData[0].equals(args[0])) throw new Exception("ERROR: No se pudo desencriptar el Token");

        // Four fields are needed so that field 3, the digest, exists.
        if (args.length < 3 || LvarData.length < 4) throw new Exception("ERROR: No se envio el XML");
        
        //Verificar el array con el SHA enviado
        String LvarXML = args[0] + "," + args[2];
        // The digest covers the token, a comma and the still-compressed payload, encoded with the
        // platform default charset; a mismatch means args[2] differs from what the data in args[1]
        // describes.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        String LvarDigest = Criptografia.byteArrayToBase64(sha1.digest(LvarXML.getBytes()));
        if (!LvarDigest.equals(LvarData[3])) throw new Exception("ERROR: No se pudo desencriptar el XML");
        
        PvarTipoMSG = args[5];
        
        
        if (args[2].startsWith("ARRAY:"))   
        {
        		// In list mode the single-document fields are emptied and Ver is hidden, because
        		// there is no single document to show.
        		PvarARR = args[2].substring(6);  //quitar el prefijo ARRAY:
        		PvarBtnVer = false;
        		if (PvarTipoMSG.equals("XML")) PvarXML = "";
        		else if (PvarTipoMSG.equals("PDF")) PvarPDF = null;
        		else throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");

        }
        else
        {
        	 	PvarARR = "";
      		// args[3] is required here; only "1" shows Ver.
      		PvarBtnVer = args[3].equals("1");
      		if (PvarTipoMSG.equals("XML")) PvarXML = Criptografia.zipDecompressToString(args[2]);
         	else if (PvarTipoMSG.equals("PDF")) PvarPDF = Criptografia.zipDecompressToByteArray(args[2]);
         	else throw new Exception("No se puede firmar un mensaje diferente a XML o PDF");

        }
         
        //Poner la leyenda de firmado
        lblTitulo.setText(args[6]);
        
    
        //Ponerle al boton de Ver
        btnVer.setText("Ver " + PvarTipoMSG);
	
      
       return LvarData;
    }

    /**
     * An empty PIN returns quietly and leaves the form open. Otherwise the input is locked, the
     * buttons are swapped for the progress bar and PvarActive is cleared so the watchdog no longer
     * aborts. Signing then runs on its own thread, which keeps the event thread free to animate
     * the bar.
     */
    private void btnFirmar()
    {
        try
        {
            setVisible(true);

            txtPIN.grabFocus();

            if (txtPIN.getPassword().length == 0) return;

            txtPIN.setEditable(false);
            btnFirmar.setVisible(false);
            btnVer.setVisible(false);
            btnCancelar.setVisible(false);
            barActivo.setVisible(true);

            char[] LvarPIN = txtPIN.getPassword();
            PvarActive = false; // ya no espera el PIN: el Timeout no interrumpe la firma

            new Thread(new FirmarAsinc(this, LvarPIN)).start();
        }
        
        catch (Exception e)
        {
        	e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        } 
    }

    /**
     * Reads the certificate chain with the PIN; a null chain means a wrong PIN, so the cached PIN
     * is cleared and an error is raised, while success stores the PIN in Cache. It then signs each
     * document and delivers the result for the current mode. FirmarAsinc passes this same frame as
     * pOBJ. The finally block logs out and disposes whether signing succeeded or not.
     */
    private void sbFirmar(FirmarMensaje pOBJ, char[] pPin)
    {
        X509Certificate   LvarCertificadoUsuario = null;
        X509Certificate[] LvarCadenaCertificados = null;

        try
        {
            //Leer datos de Firma Electronica
            LvarCadenaCertificados = PvarSmartCard.readData(pPin, PvarParam[2]);
            if (LvarCadenaCertificados == null)
            {
                Cache.clearPIN();
                throw new Exception("ERROR: PIN incorrecto");
            }
            Cache.storePIN(pOBJ.txtPIN, pOBJ.cboCache);

            //Obtener Certificado de firma electronica
            LvarCertificadoUsuario = LvarCadenaCertificados[0];

            String LvarSignedZIP = "";
            if (!PvarARR.equals(""))
            {
            			
            		  LOGGER.log(Level.INFO, "Ingresa arriba linea 560 ");

            		  // The list result keeps the input order, with each signed item compressed.
            		  // The separator is added before every item except the first, because the
            		  // text still equals "ARRAY:" only then. For example, items A and B give
            		  // "ARRAY:" + zip(A') + char 30 + zip(B').
            		  LvarSignedZIP = "ARRAY:";
            		  String[] LvarARR  =  PvarARR.split(((char) 30) + "");
            		  for (int i = 0; i < LvarARR.length; i++) 
            		  {
            			    	if (!LvarSignedZIP.equals("ARRAY:")) LvarSignedZIP += ((char) 30) + "";
            			    	
            			    	if (PvarTipoMSG.equals("XML"))
            				    {
            						// Each XML item is unpacked, signed as an enveloped XAdES
            						// baseline LT signature with the card alias and the label
            						// "Firmado por", and compressed again.
            						String LvarXML = Sign_XAdES.sign_xml_string(Criptografia.zipDecompressToString(LvarARR[i]), pPin, PvarSmartCard.getAlias(), SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT, "Firmado por");
            						LvarSignedZIP += Criptografia.zipCompress(LvarXML);
            				    }
            				    else if (PvarTipoMSG.equals("PDF"))
            				    {
            				    		// Each PDF item is unpacked to bytes, signed as an
            				    		// enveloped PAdES baseline LT signature with the card
            				    		// alias and compressed again.
            				    		byte[] LvarPDF = Sign_PAdES.sign_pdf_ByteArray(Criptografia.zipDecompressToByteArray(LvarARR[i]), pPin, PvarSmartCard.getAlias(), SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT, "Firmado por");
						LvarSignedZIP += Criptografia.zipCompress(LvarPDF);
            				    }
            				    else throw new Exception("No se ha implementado la firma de un mensaje diferente a XML o PDF");

            				    
             		  }
            }
            else
            {
           	
            			LOGGER.log(Level.INFO, "Ingresa abajo linea 590 ");

            			LOGGER.log(Level.INFO, PvarTipoMSG);
			    	
			    	// Single documents are already unpacked at load time, so they are signed
			    	// directly and only the result is compressed.
			    	if (PvarTipoMSG.equals("XML"))
				    {
						String LvarXML = Sign_XAdES.sign_xml_string(PvarXML, pPin, PvarSmartCard.getAlias(), SignaturePackaging.ENVELOPED, true, SignatureLevel.XAdES_BASELINE_LT, "Firmado por");
						LvarSignedZIP = Criptografia.zipCompress(LvarXML);
				    }
				    else if (PvarTipoMSG.equals("PDF"))
				    {
				    		byte[] LvarPDF = Sign_PAdES.sign_pdf_ByteArray(PvarPDF, pPin, PvarSmartCard.getAlias(), SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_LT, "Firmado por");
	            			LvarSignedZIP = Criptografia.zipCompress(LvarPDF);
				    }
				    else throw new Exception("No se ha implementado la firma de un mensaje diferente a XML o PDF");
            		
            }

            if (PvarIsWeb) //Es invocado desde el WebBrowser (Applet)
            {
                // The signed text is the token, the hex certificate and the signed payload joined
                // by commas. It is signed with the card's private key using the algorithm name
                // taken from the user certificate's own signature algorithm.
                String LvarSigning = PvarParam[0] + "," + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + "," + LvarSignedZIP;
                PrivateKey LvarKey = PvarSmartCard.getPrivateKey(pPin);

                //Firmar los datos con la clave privada del usuario
                String LvarDigitalSignatureAlgorithm = LvarCertificadoUsuario.getSigAlgName();
                Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
                LvarDSA.initSign(LvarKey);
                LvarDSA.update(LvarSigning.getBytes());
                LOGGER.log(Level.INFO, "Firmando");
                byte[] LvarFirma = LvarDSA.sign();

                String LvarData = "";
                
		    	LOGGER.log(Level.INFO, "Ingresa a Web");

                // "isEspecial" is set only by frmLoadEspecial. In that case the signed document
                // goes back as a JWT in signedMSG through a POST. XML is unpacked first so the JWT
                // carries plain XML, while PDF is sent still compressed.
                if (PvarParam[1].equals("isEspecial"))
    		    {
                	
                	if(PvarTipoMSG.equals("XML")||PvarTipoMSG.equals("XMLArray"))
                	{
                		LOGGER.log(Level.INFO, "ingreso a XML");
                		String XML_Decompress = Criptografia.zipDecompressToString(LvarSignedZIP);
                		LvarData = Criptografia.createJWT(XML_Decompress,true);
            		    doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
                	}
                	else
                	{
                		LOGGER.log(Level.INFO, "ingreso a PDF");
                		LOGGER.log(Level.INFO, LvarSignedZIP);
                		LvarData = Criptografia.createJWT(LvarSignedZIP,true);	
            			doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&signedMSG=" + LvarData, false);
                		
                	}      		    
    		    }
		    	else
		    	{
		    		// Otherwise the token, hex certificate and hex signature are AES-encrypted
		    		// with the session key from load time. They are POSTed together with the
		    		// URL-encoded signed payload, because doHTTP with false turns the query into
		    		// the request body.
		    		LvarData = PvarParam[0] + "," + Criptografia.byteArrayToHexString(LvarCertificadoUsuario.getEncoded()) + "," + Criptografia.byteArrayToHexString(LvarFirma);
		    	    LvarData = Criptografia.AES_encrypt(LvarData, PvarSKey);
		    	    doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarParam[0] + "&data=" + LvarData + "&signedMSG=" + URLEncoder.encode(LvarSignedZIP, "UTF-8"), false);
		    	}
                
            }
            else //Es invocado desde el Server
            {
                //Crear el SHA-256 de todo
                String LvarSigning = PvarParam[0] + "," + Criptografia.zipCompress(LvarCertificadoUsuario.getEncoded());
                MessageDigest LvarSHA256 = MessageDigest.getInstance("SHA-256");
                byte[] LvarHash = LvarSHA256.digest(LvarSigning.getBytes());

                //Firmar el SHA-256
                String LvarDigitalSignatureAlgorithm = LvarCertificadoUsuario.getSigAlgName();
                Signature LvarDSA = Signature.getInstance(LvarDigitalSignatureAlgorithm);
                PrivateKey LvarKey = PvarSmartCard.getPrivateKey(pPin);
                LvarDSA.initSign(LvarKey);
                LvarDSA.update(LvarHash);
                byte[] LvarFirma = LvarDSA.sign();

                //Todo comprimido
                PvarServerLocalResp.PvarRespuesta = LvarSigning + "," + Criptografia.zipCompress(LvarFirma) + "," + PvarTipoMSG + "," + LvarSignedZIP;
                // PvarRespuesta is filled before PvarSts is set. Clearing the reference afterwards
                // means a later sendErrorAndExit on this frame cannot overwrite the result, since
                // it checks for null.
                PvarServerLocalResp.PvarSts = "OK";
                PvarServerLocalResp = null;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,e.getMessage());
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }
        finally
        {
            // This also runs after the catch has called sendErrorAndExit; the null check keeps the
            // card from being logged out twice.
            LvarCertificadoUsuario = null;
            LvarCadenaCertificados = null;
            if (PvarSmartCard != null)
            {
                PvarSmartCard.logout();
                PvarSmartCard = null;
            }
            PvarActive = false;
            this.dispose();
        }
    }

    /**
     * Opens a viewer for the single XML or PDF payload; errors are only printed, so the form stays
     * open.
     */
    private void btnVer()
    {
        try
        {
        		if (PvarTipoMSG.equals("XML"))
		    	{
	    	    		String LvarDocOri = PvarXML; 	    	
		    	    	// This only tidies the display copy, never the document that gets signed.
		    	    	// For example, "\t<a>" becomes "   <a>". Each pass of "\n\n" leaves one
		    	    	// newline, so "\n\n\n" becomes "\n\n".
		    	    	LvarDocOri = LvarDocOri.replaceAll("\t", "   ");
		    	    	LvarDocOri = LvarDocOri.replaceAll("\n\n", "\n");
		    	    	LvarDocOri = LvarDocOri.replaceAll("    <", "   <");
		    	  
	        			new FirmarMensaje_Ver_XML(this, LvarDocOri);
		    	}
		    	else if (PvarTipoMSG.equals("PDF"))
		    	{
	    	    		new FirmarMensaje_Ver_PDF(this, PvarPDF);
		    	}
		    	else  new Exception("No se ha implementado la firma de mensajes que no sean XML o PDF");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }

    /**
     * Uses the same message as closing the window, so the caller sees cancelling as an unentered
     * PIN.
     */
    private void btnCancel()
    {
        sendErrorAndExit("No se digit\u00f3 el PIN");
    }

    
  
    
	/**
	 * Static helper shared by both modes. A GET sends the URL as given. A POST sends the text
	 * after the first "?" as a form body to the part before it, so a URL with no "?" throws an
	 * ArrayIndexOutOfBoundsException. The response is read as UTF-8 and must start with "OK".
	 */
	public static String doHTTP(String pURL, boolean pGet) throws Exception
	{
		HttpURLConnection LvarConn  = null;
		BufferedReader    br        = null;
		OutputStream      os        = null;
		OutputStreamWriter ow       = null;
		ByteArrayInputStream bis    = null;

		try
		{
			if (pGet)
			{
				URL LvarURL = new URL(pURL);
				LvarConn = (HttpURLConnection ) LvarURL.openConnection();
				// Reads that stall for more than 10 seconds throw, which the callers turn into an
				// error report.
				LvarConn.setReadTimeout(10000 );

				LvarConn.setRequestProperty("Connection", "keep-alive");
				LvarConn.setRequestProperty("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				LvarConn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
				LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
				LvarConn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
				LvarConn.setRequestMethod("GET");
			}
			else
			{
				String[]  LvarUrlArray = pURL.split("\\?");
				pURL = LvarUrlArray[0];
				String LvarParams = LvarUrlArray[1];

				URL LvarURL = new URL(pURL);
				LvarConn = (HttpURLConnection ) LvarURL.openConnection();
				LvarConn.setReadTimeout(10000 );
				LvarConn.setDoInput(true); 
				LvarConn.setDoOutput(true);
				LvarConn.setUseCaches(false);

				LvarConn.setRequestProperty("Connection", "keep-alive");
				LvarConn.setRequestProperty("Cache-Control", "max-age=0");
				LvarConn.setRequestProperty("Upgrade-Insecure-Requests", "1");
				LvarConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");
				LvarConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
				LvarConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				LvarConn.setRequestProperty("Accept-Language", "es-ES,es;q=0.8,en;q=0.6");
				LvarConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				LvarConn.setRequestProperty("Content-Length",  Integer.toString(LvarParams.length()));
				LvarConn.setRequestMethod("POST");

				// The body is copied in 4000-byte chunks; both streams are closed and set to null
				// so the finally block does not close them again.
				os = LvarConn.getOutputStream();
				bis = new ByteArrayInputStream(LvarParams.getBytes("UTF-8"));
				int bytesRead;
				byte[] buffer = new byte[4000];
				while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
					os.write(buffer, 0, bytesRead);

				bis.close();
				bis = null;
				os.close();
				os = null;
			}
			LvarConn.connect();
			// The reply is decoded according to Content-Encoding: none, gzip or deflate; any other
			// encoding throws with the server's value in the message.
			if (LvarConn.getContentEncoding() == null) br = new BufferedReader (new InputStreamReader (LvarConn.getInputStream(), "utf-8"));
			else if (LvarConn.getContentEncoding().equals("gzip")) br = new BufferedReader (new InputStreamReader (new GZIPInputStream(LvarConn.getInputStream()), "utf-8"));
			else if (LvarConn.getContentEncoding().equals("deflate")) br = new BufferedReader (new InputStreamReader (new InflaterInputStream(LvarConn.getInputStream()), "utf-8"));
			else throw new Exception("El ContentEncoding enviado por el Server no es soportado: " + LvarConn.getContentEncoding());

			String LvarRes = "";
			String LvarLin = "";

			// Lines are joined with "\n" and the last line break is dropped. For example,
			// "OK\nabc\n" becomes "OK\nabc".
			while ((LvarLin = br.readLine()) != null)
			{
				if (!LvarRes.equals("")) LvarRes += "\n";
				LvarRes += LvarLin;
			}

			// A reply that does not start with "OK" becomes the exception message, so the server's
			// own error text reaches sendErrorAndExit.
			if (!LvarRes.startsWith("OK")) throw new Exception(LvarRes);

			return LvarRes;
		}
		finally
		{
			if (bis != null) bis.close();
			if (os  != null) os.close();
			if (ow  != null) ow.close();
			if (LvarConn != null) LvarConn.disconnect();
			if (br  != null) br.close();
		}			
	}

    /**
     * Every failure ends here, whether it comes from loading, signing, cancelling or the watchdog.
     * The message gets an "ERROR" prefix if missing. The local holder or the web service is told,
     * a dialog is shown, and the card session and frame are released. For example, "PIN
     * incorrecto" becomes "ERROR: PIN incorrecto", a message already starting with "ERROR" is kept
     * as is, and null becomes "ERROR: null".
     */
    private void sendErrorAndExit(String pMSG)
    {

        String LvarMSG;
        if (pMSG != null && pMSG.startsWith("ERROR"))
        {
            LvarMSG = pMSG;
        }
        else LvarMSG = "ERROR: " + pMSG;

        PvarCargando.setVisible(false);
        setVisible(false);
        // The local holder receives only the first error, because its reference is cleared right
        // after.
        if (!PvarIsWeb && PvarServerLocalResp != null)
        {
        		PvarServerLocalResp.PvarRespuesta = LvarMSG;
        		PvarServerLocalResp.PvarSts = "ERROR";
        		PvarServerLocalResp = null;	
        }
        // The modal dialog blocks the calling thread until it is dismissed, so the HTTP report and
        // cleanup happen only after that.
        JOptionPane.showMessageDialog(null, LvarMSG);

        // Web mode reports to sendError at most once per error sequence, because PvarERR is still
        // true from an earlier report; a failed report is only printed.
        if (PvarIsWeb && !PvarERR)
        {
            try
            {
               doHTTP(PvarWS + "?METHOD=sendError&token=" + PvarTKN + "&MSG=" + URLEncoder.encode(LvarMSG, "UTF-8"), true);
            }
            catch(Exception e1)
            {
            	e1.printStackTrace();
            }
        }

        // The load methods read this to skip showing the form after a failure during loading.
        PvarERR = true;

        if (PvarSmartCard != null)
        {
            PvarSmartCard.logout();
            PvarSmartCard = null;
        }   
        // Cleared so the watchdog will not report a second time.
        PvarActive = false;
        this.dispose();
    }

 

    
    
    //difine la clase firmar asincronica
    private class FirmarAsinc implements Runnable
    {
        char[] pin;
        FirmarMensaje obj;

        public FirmarAsinc (FirmarMensaje pOBJ, char[] pPIN)
        {
            pin = pPIN;
            obj = pOBJ;
        }

        /**
         * Runs sbFirmar off the event thread with the PIN captured when Firmar was pressed.
         */
        public void run()
        {
            obj.sbFirmar(obj, pin);
        }
    }

    
    /**
     * Watchdog: after 180000 ms, three minutes, it reports expiry only if PvarActive is still
     * true. For example, pressing Firmar after two minutes clears the flag, so nothing happens at
     * three minutes.
     */
    private static class Timeout implements Runnable    //Que no se quede congelado esperando el PIN
    {
    	private FirmarMensaje PvarForm;
    	private String PvarWS;
    	
    	public Timeout(FirmarMensaje form, String ws)
    	{
    		PvarForm = form;
    		PvarWS = ws;
    	}

        public void run()   
        {
        	try 
        	{
	        	Thread.sleep(180000);
	        	// sendErrorAndExit runs on this watchdog thread, so its dialog blocks only this
	        	// thread.
	        	if (PvarForm.PvarActive) PvarForm.sendErrorAndExit("Expir"+(char)243+" tiempo permitido para digitar el PIN");
        	}
        	catch (Exception e)
        	{
        	        // If the sleep is interrupted or the report throws, the card is still logged
        	        // out and the frame disposed, without sending an error.
        	        e.printStackTrace();
        	        if (PvarForm.PvarSmartCard != null)
				{
					PvarForm.PvarSmartCard.logout();
					PvarForm.PvarSmartCard = null;
				}
				PvarForm.PvarActive = false;
				PvarForm.dispose();
        	}
        }
    }

    
    
    
    
    /**
     * Handles a single JWT argument. LvarMensajeError is set before each risky step so the catch
     * can report which stage failed. For example, a missing accessToken claim makes get return
     * null, and the NullPointerException is reported as the accessToken message. The message is
     * cleared once parsing is done, so later failures in HTTP or the card probe report their own
     * text.
     */
    private void frmLoadEspecial(String args) throws Exception
    {
        PvarActive = true;
        PvarCargando = new frmCargando();
        PvarCargando.setLocationRelativeTo(null);
        PvarCargando.setVisible(true);
        String LvarMensajeError= "";
        String LvarTipoDocumento = "";
        if(AAA_InstallerVersion.estaJavaNoCertificado())
        {
           JOptionPane.showMessageDialog(this, AAA_InstallerVersion.getJavaError());
           System.exit(-1);
        }
        try
        {           
          
              LvarMensajeError ="ERROR: Error al desencrytar el JWT del data.";
              Map<String, Claim> DecodeData = Criptografia.decodeJWT(args, true);
              LvarMensajeError="ERROR: El JWT del data no tiene el parametro accessToken.";
              String accessToken = DecodeData.get("accessToken").asString();
              LvarMensajeError="ERROR: El formato del accessToken es invalido.";
              String accessTokenDecode = "";
              // The iss claim chooses how accessToken is decrypted: "rxFirmaInterno" uses
              // decryptNode with one key, and any other issuer uses AES_decrypt with another. The
              // result is then decoded as a JWT with the flag false.
              if(DecodeData.get("iss").asString().equals("rxFirmaInterno"))
              {    
                   String KeyData = "<INTERNAL_KEY_HEX>";
                   accessTokenDecode = Criptografia.decryptNode(accessToken, KeyData);
              }
              else
              {
                  String KeyData = "<AES_KEY_HEX>";
                  accessTokenDecode =  Criptografia.AES_decrypt(accessToken, KeyData);
              }
              Map<String, Claim> DecodeDataAccesToken = Criptografia.decodeJWT(accessTokenDecode, false);
              LOGGER.log(Level.INFO,DecodeDataAccesToken.toString());
              LvarMensajeError ="ERROR: El accessToken ha expirado.";
              LvarMensajeError ="ERROR: El formato del JWT es invalido, faltan parametros";/*fin de desencriptado*/
           
              LOGGER.log(Level.INFO,DecodeData.get("url").asString());
              LOGGER.log(Level.INFO,DecodeData.get("tipo").asString());
              // The numeric token claim, as text, serves as both the request token in URLs and
              // PvarTKN for error reports.
              String tokenTime = DecodeData.get("token").as(Long.class).toString();
              PvarParam = new String[3];
              PvarParam[0] = tokenTime;
              PvarTKN = tokenTime;
              // This marker makes sbFirmar return the signed document as a JWT instead of the
              // AES-encrypted certificate and signature.
              PvarParam[1] = "isEspecial";
              PvarParam[2] = "LlaveDeFirma";
              PvarWS =  DecodeData.get("url").asString();
              lblTitulo.setText(DecodeData.get("titulo").asString());
              LvarTipoDocumento = DecodeData.get("tipo").asString();
              // XML comes as plain text in the xml claim; PDF comes compressed in the pdf claim
              // and is unpacked to bytes here.
              if (LvarTipoDocumento.equals("XML")){  
            	  PvarTipoMSG = "XML";
            	  PvarXML= DecodeData.get("xml").asString();
	      }else if (LvarTipoDocumento.equals("PDF")){
	    	  	  PvarARR = "";
	          PvarTipoMSG = "PDF";
	          LvarMensajeError ="ERROR: No se pudo descodear el pdf";
	          LOGGER.log(Level.INFO, "se descompresiona el PDF");
	          PvarPDF = Criptografia.zipDecompressToByteArray(DecodeData.get("pdf").asString());
	      }else if(LvarTipoDocumento.equals("XMLarray")){
	    	  
	      }	     
	      // The Ver button stays hidden in this mode, whatever the document type.
	      PvarBtnVer = false;
	      btnVer.setText("Ver " + PvarTipoMSG);
	      LvarMensajeError = "";
              // The watchdog starts only after parsing succeeds, just before initTokenJWS.
              new Thread(new Timeout(this, PvarWS + "?METHOD=sendError&token=" + PvarParam[0])).start();
	      String dataToEncript ="{iss:'firmadigital',verify:true}";
	      // Here initTokenJWS carries a JWT built from a fixed literal instead of RSA-encrypted
	      // data, and no AES session key is created.
	      String LvarData = Criptografia.createJWT(dataToEncript,true);
              doHTTP(PvarWS + "?METHOD=initTokenJWS&token=" + PvarParam[0] + "&data=" + LvarData, true);
            
 
            //Verificar coneccion. aqui abre la ventana del token
            PvarSmartCard = new SmartCard();
            char[] LvarVerificarConeccion = {'*', '*', '*', '*'};
            PvarSmartCard.readData(LvarVerificarConeccion, "");
            
        }
        
        catch (Exception e)
        {
        	  e.printStackTrace();
              sendErrorAndExit(LvarMensajeError.equals("") ? e.getMessage() : LvarMensajeError);
        }

        if (PvarERR)  //Si fue por error, salir sin hacer nada mas
        {
            PvarERR = false;
            return;
        }
        // From here on the sizing, PIN cache setup and display steps match the end of frmLoad.
        pack();

        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(btnFirmar);
        barActivo.setVisible(false);

        Rectangle r1 = getBounds();
        Rectangle r2 = btnFirmar.getBounds();

        r1.height = r2.y + (int ) Math.round(r2.height * 2.5);
        setBounds(r1);

        Cache.clearPIN();
        Cache.setPIN_and_Cache(txtPIN, cboCache);

        btnVer.setVisible(PvarBtnVer);

        PvarCargando.setVisible(false);
        setVisible(true);
        txtPIN.grabFocus();
    }
    
    // Variables declaration - do not modify
    private JProgressBar barActivo;
    private JLabel       btnAbout;
    private JButton      btnCancelar;
    private JButton      btnFirmar;
    private JButton      btnVer;
    /**
     * Handed to Cache both at load time and after a correct PIN, together with txtPIN.
     */
    private JComboBox    cboCache;
    private JLabel       icoFD;
    private JLabel       icoSC;
    private JLabel       jLabel2;
    private JPanel       jPanel1;
    private JLabel       lblTitulo;
    private JPasswordField txtPIN;
    // End of variables declaration
}
