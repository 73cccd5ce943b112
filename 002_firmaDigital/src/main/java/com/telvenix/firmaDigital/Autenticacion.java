/*
 * Autenticacion con la tarjeta: pide el PIN en una ventana como la de FirmarMensaje y firma el token.
 * NOWEB/AUTENTICAR responde al ServerLocalResp; login (argumentos) y autentica (JWT) envian el
 * resultado a la aplicacion web con initTokenJWS y sendData.
 */
package com.telvenix.firmaDigital;

import com.auth0.jwt.interfaces.Claim;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

/**
 * PIN window whose work starts in one of the two static mainForServer entry points. They fill the
 * token, URL, alias and session key, then call frmLoad to show the window. The Firmar button runs
 * sbAutenticar on a worker thread, and either sbAutenticar or sendErrorAndExit delivers the
 * outcome and disposes the window.
 */
public class Autenticacion extends JFrame
{
    /**
     * Opened by frmLoad with a placeholder PIN before the window appears, then used again by
     * sbAutenticar with the real PIN. Both exit paths call logout on it when it is set.
     */
    private SmartCard       PvarSmartCard      = null     ;
    /**
     * The text that gets signed. In array mode it is args[0] as received; in JWT mode it is the
     * "token" claim read as a Long and turned back into text.
     */
    private String          PvarTKN            = ""       ;
    /**
     * Base URL of the web endpoint; each request appends "?METHOD=..." to it. It stays empty when
     * answering a ServerLocalResp, which is why every web call is guarded by PvarIsWeb.
     */
    private String          PvarWS             = ""       ;
    /**
     * Random key text made per login in array mode and sent to the web application inside the
     * RSA-encrypted initTokenJWS data; sbAutenticar later AES-encrypts the result with it.
     */
    private String          PvarSKey           = ""       ;
    /**
     * Card alias used by sbAutenticar; array web mode replaces it with the third decrypted field.
     */
    private String          PvarAlias          = "LlaveDeFirma";
    /**
     * Set only by the JWT entry point; makes sbAutenticar send a signed JWT as signedMSG instead
     * of AES data.
     */
    private boolean         PvarJWT            = false    ;
    /**
     * True exactly when no ServerLocalResp was passed to the constructor.
     */
    private boolean         PvarIsWeb          = false    ;
    /**
     * Receives the answer in server mode. It is set to null right after writing, so a later
     * sendErrorAndExit cannot overwrite an OK or a first error.
     */
    private ServerLocalResp PvarServerLocalResp= null     ;

    /**
     * Builds the components first, then fixes the mode; in server mode it hands itself to the
     * ServerLocalResp through PvarPantalla.
     */
    private Autenticacion(ServerLocalResp pServerLocalResp)
    {
        // A look-and-feel failure is ignored and the default one stays.
        try {UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());} catch(Exception ex) { }
        initComponents();
        PvarIsWeb = (pServerLocalResp == null);
        PvarServerLocalResp = pServerLocalResp;
        if (!PvarIsWeb) PvarServerLocalResp.PvarPantalla = this;
    }

    // NOWEB/AUTENTICAR: [0] token; login: [0] token, [1] RSA de "token,id,alias", [2] hex del url del WS
    public static void mainForServer(String[] args, ServerLocalResp pServerLocalResp) throws Exception
    {
        // Created before the try so that the catch can still report through this instance's
        // sendErrorAndExit.
        Autenticacion LvarAut = new Autenticacion(pServerLocalResp);
        try
        {
            LvarAut.PvarTKN = args[0];
            if (LvarAut.PvarIsWeb)
            {
                // The argument count is checked before decoding. The decrypted text must then
                // start with the same token and have at least three fields: for example
                // "987,7,LlaveDeFirma" with args[0]="987" passes, while "988,..." is rejected.
                if (args.length < 3) throw new Exception("ERROR: No se envio el url del WS");
                // args[2] holds the URL bytes in hex, decoded with the platform charset.
                LvarAut.PvarWS = new String(Criptografia.hexStringToByteArray(args[2]));
                String[] LvarData = Criptografia.RSA_decrypt(args[1], Criptografia.RSA_getPublicKey()).split(",");
                if (!LvarData[0].equals(args[0]) || LvarData.length < 3) throw new Exception("ERROR: No se pudo desencriptar el Token");
                LvarAut.PvarAlias = LvarData[2];
                LvarAut.PvarSKey = Criptografia.AES_generateSecretKey();
                // Sends the RSA-encrypted "token,id,key" to initTokenJWS before the window opens,
                // so the web application holds the AES key that will protect the later sendData.
                FirmarMensaje.doHTTP(LvarAut.PvarWS + "?METHOD=initTokenJWS&token=" + args[0] + "&data=" + Criptografia.RSA_encrypt(args[0] + "," + LvarData[1] + "," + LvarAut.PvarSKey), true);
            }
            // Shown only after the session has been announced; any earlier failure skips the
            // window and goes to sendErrorAndExit.
            LvarAut.frmLoad();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LvarAut.sendErrorAndExit(e.getMessage());
        }
    }

    // autentica: JWT con token y url, como el de DocsSign
    public static void mainForServer(String args, ServerLocalResp pServerLocalResp) throws Exception
    {
        Autenticacion LvarAut = new Autenticacion(pServerLocalResp);
        try
        {
            // With true, the JWT must carry a valid HMAC256 signature made with the shared secret,
            // otherwise the library throws and the error is reported.
            Map<String, Claim> LvarClaims = Criptografia.decodeJWT(args, true);
            LvarAut.PvarJWT = true;
            // A missing "token" or "url" claim throws here and is reported like any other failure.
            LvarAut.PvarTKN = LvarClaims.get("token").as(Long.class).toString();
            LvarAut.PvarWS = LvarClaims.get("url").asString();
            // The data sent is a signed JWT whose data claim is the literal text
            // "{iss:'firmadigital',verify:true}".
            FirmarMensaje.doHTTP(LvarAut.PvarWS + "?METHOD=initTokenJWS&token=" + LvarAut.PvarTKN + "&data=" + Criptografia.createJWT("{iss:'firmadigital',verify:true}", true), true);
            LvarAut.frmLoad();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LvarAut.sendErrorAndExit(e.getMessage());
        }
    }

    private void frmLoad() throws Exception
    {
        // An uncertified Java ends the process with code -1 after showing the message, before the
        // card is touched.
        if (AAA_InstallerVersion.estaJavaNoCertificado())
        {
            JOptionPane.showMessageDialog(this, AAA_InstallerVersion.getJavaError());
            System.exit(-1);
        }
        //Verificar coneccion con la tarjeta
        PvarSmartCard = new SmartCard();
        // Called with a four-asterisk placeholder PIN and an empty alias before the window
        // appears. If it throws, the caller's catch reports the error and the PIN window never
        // shows.
        PvarSmartCard.readData(new char[] {'*', '*', '*', '*'}, "");

        setLocationRelativeTo(null);
        // Enter in the PIN field triggers Firmar.
        getRootPane().setDefaultButton(btnFirmar);
        setVisible(true);
        txtPIN.grabFocus();
    }

    private void btnFirmar()
    {
        // An empty PIN is ignored. Disabling the inputs keeps a second click from starting another
        // thread, and the card work runs off the Swing event thread.
        if (txtPIN.getPassword().length == 0) return;
        final char[] LvarPIN = txtPIN.getPassword();
        txtPIN.setEditable(false);
        btnFirmar.setEnabled(false);
        btnCancelar.setEnabled(false);
        new Thread(new Runnable() { public void run() { sbAutenticar(LvarPIN); } }).start();
    }

    private void sbAutenticar(char[] pPin)
    {
        try
        {
            // Element 0 of the returned array is used as the signing certificate.
            X509Certificate LvarCertificado = PvarSmartCard.readData(pPin, PvarAlias)[0];

            // The signature algorithm is taken from the certificate's own algorithm name, for
            // example "SHA256withRSA"; the token is signed in its platform-charset bytes.
            Signature LvarDSA = Signature.getInstance(LvarCertificado.getSigAlgName());
            LvarDSA.initSign(PvarSmartCard.getPrivateKey(pPin));
            LvarDSA.update(PvarTKN.getBytes());
            byte[] LvarFirma = LvarDSA.sign();

            if (!PvarIsWeb)
            {
                // Answer "token,zip(cert),zip(firma)". GZIP plus base64 never produces a comma, so
                // the receiver can split on commas.
                PvarServerLocalResp.PvarRespuesta = PvarTKN + "," + Criptografia.zipCompress(LvarCertificado.getEncoded()) + "," + Criptografia.zipCompress(LvarFirma);
                PvarServerLocalResp.PvarSts = "OK";
                PvarServerLocalResp = null;
            }
            else
            {
                // The web variant carries the certificate and the signature in hex instead of
                // zipped form.
                String LvarData = PvarTKN + "," + Criptografia.byteArrayToHexString(LvarCertificado.getEncoded()) + "," + Criptografia.byteArrayToHexString(LvarFirma);
                if (PvarJWT)
                    FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarTKN + "&signedMSG=" + URLEncoder.encode(Criptografia.createJWT(LvarData, true), "UTF-8"), false);
                else
                    FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendData&token=" + PvarTKN + "&data=" + Criptografia.AES_encrypt(LvarData, PvarSKey), false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sendErrorAndExit(e.getMessage());
        }
        finally
        {
            // Runs after success and after failure; the catch path has already logged out and
            // disposed once in sendErrorAndExit.
            if (PvarSmartCard != null) PvarSmartCard.logout();
            dispose();
        }
    }

    private void sendErrorAndExit(String pMSG)
    {
        // Adds the prefix unless it is already there: "No se digitó el PIN" becomes "ERROR: No se
        // digitó el PIN", and a null message becomes "ERROR: null".
        String LvarMSG = (pMSG != null && pMSG.startsWith("ERROR")) ? pMSG : "ERROR: " + pMSG;
        // Hidden before the dialog so the always-on-top PIN window does not cover it.
        setVisible(false);
        if (!PvarIsWeb && PvarServerLocalResp != null)
        {
            PvarServerLocalResp.PvarRespuesta = LvarMSG;
            PvarServerLocalResp.PvarSts = "ERROR";
            PvarServerLocalResp = null;
        }
        // The dialog blocks, so in web mode sendError goes out only after the user closes it.
        JOptionPane.showMessageDialog(null, LvarMSG);
        if (PvarIsWeb)
        {
            try
            {
                FirmarMensaje.doHTTP(PvarWS + "?METHOD=sendError&token=" + PvarTKN + "&MSG=" + URLEncoder.encode(LvarMSG, "UTF-8"), true);
            }
            catch (Exception e1)
            {
                // A failed sendError is only printed; logout and dispose still follow.
                e1.printStackTrace();
            }
        }
        if (PvarSmartCard != null) PvarSmartCard.logout();
        dispose();
    }

    private void initComponents()
    {
        lblTitulo = new JLabel();
        jLabel2 = new JLabel();
        txtPIN = new JPasswordField();
        btnFirmar = new JButton();
        btnCancelar = new JButton();

        // Undecorated and ignoring close requests, the window's exits are Firmar and Cancelar.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setUndecorated(true);
        setResizable(false);
        getContentPane().setBackground(new Color(213, 229, 252));

        lblTitulo.setFont(new Font("Verdana", Font.BOLD, 12)); // NOI18N
        lblTitulo.setText("Autenticaci\u00f3n con FirmaDigital:");
        jLabel2.setText("Favor digite el PIN de la Firma Digital:");

        btnFirmar.setText("Firmar");
        btnFirmar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnFirmar();
            }
        });

        btnCancelar.setText("Cancelar");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Cancel is reported as an error to the ServerLocalResp or to the web application
                // through sendErrorAndExit.
                sendErrorAndExit("No se digit\u00f3 el PIN");
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblTitulo)
            .addComponent(jLabel2)
            .addGroup(layout.createSequentialGroup()
                .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFirmar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancelar, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addComponent(lblTitulo)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jLabel2)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(txtPIN, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnFirmar)
                .addComponent(btnCancelar))
        );

        pack();
    }

    // Variables declaration
    private JButton        btnCancelar;
    private JButton        btnFirmar;
    private JLabel         jLabel2;
    private JLabel         lblTitulo;
    private JPasswordField txtPIN;
    // End of variables declaration
}
