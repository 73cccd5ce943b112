/*
 * STAND-IN for the smart card: a SoftHSM2 token (Debian's softhsm2) with PIN 1234 holding one RSA key
 * under the alias LlaveDeFirma, its certificate (a sample person) and the certificate of the small
 * CA (RSA 3072) that issued it. SmartCard finds it as ~/FirmaDigital/lib/libASEP11.so, a link to
 * libsofthsm2.so. The CA and the time-stamp key stay in ca.p12 beside SOFTHSM2_CONF for AplicacionWeb
 * (CRL and RFC 3161 service). The certificate's CRL distribution point and AIA point at AplicacionWeb.
 */
package com.telvenix.firmaDigital.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Tarjeta {
    public static final String PIN = "1234";
    public static final String ALIAS = "LlaveDeFirma";
    public static final String LIBRERIA = "/usr/lib/softhsm/libsofthsm2.so";

    // Carpeta de los stand-ins: la de SOFTHSM2_CONF
    public static File carpeta() {
        return new File(System.getenv("SOFTHSM2_CONF")).getAbsoluteFile().getParentFile();
    }

    public static String urlWeb() {
        return "http://localhost:" + System.getProperty("firmaDigital.web.port", "8500");
    }

    // Crea el token con su llave y certificados una sola vez, y el enlace libASEP11.so
    public static synchronized void preparar() throws Exception {
        File LvarLib = new File(System.getProperty("user.home"), "FirmaDigital/lib/libASEP11.so");
        LvarLib.getParentFile().mkdirs();
        if (!Files.isSymbolicLink(LvarLib.toPath())) Files.createSymbolicLink(LvarLib.toPath(), Paths.get(LIBRERIA));

        File LvarP12 = new File(carpeta(), "ca.p12");
        if (LvarP12.exists()) return;
        File LvarTokens = new File(carpeta(), "tokens");
        LvarTokens.mkdirs();
        FileWriter LvarConf = new FileWriter(System.getenv("SOFTHSM2_CONF"));
        LvarConf.write("directories.tokendir = " + LvarTokens.getAbsolutePath() + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        LvarConf.close();
        Process LvarInit = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "FirmaDigital", "--pin", PIN, "--so-pin", "123456").inheritIO().start();
        if (LvarInit.waitFor() != 0) throw new Exception("softhsm2-util --init-token fallo");

        KeyPair LvarCA = generar(3072);
        X500Name LvarCAName = new X500Name("CN=CA de Pruebas FirmaDigital,O=Empresa Ejemplo Ltda,C=CR");
        X509Certificate LvarCACert = certificado(LvarCAName, LvarCAName, LvarCA, LvarCA.getPrivate(), true, null);
        KeyPair LvarUsuario = generar(2048);
        X509Certificate LvarUsuarioCert = certificado(new X500Name("CN=JUAN PEREZ SOTO (FIRMA),SERIALNUMBER=CPF-01-0101-0101,C=CR"), LvarCAName, LvarUsuario, LvarCA.getPrivate(), false, null);
        KeyPair LvarTSA = generar(2048);
        X509Certificate LvarTSACert = certificado(new X500Name("CN=TSA de Pruebas FirmaDigital,C=CR"), LvarCAName, LvarTSA, LvarCA.getPrivate(), false, KeyPurposeId.id_kp_timeStamping);

        // La llave y la cadena en la tarjeta
        Provider LvarP11 = Security.getProvider("SunPKCS11").configure("--name = Tarjeta\nlibrary = " + LIBRERIA);
        KeyStore LvarKS = KeyStore.getInstance("PKCS11", LvarP11);
        LvarKS.load(null, PIN.toCharArray());
        LvarKS.setKeyEntry(ALIAS, LvarUsuario.getPrivate(), null, new Certificate[] { LvarUsuarioCert, LvarCACert });

        // La CA y la TSA para AplicacionWeb
        KeyStore LvarCAKS = KeyStore.getInstance("PKCS12");
        LvarCAKS.load(null, null);
        LvarCAKS.setKeyEntry("ca", LvarCA.getPrivate(), PIN.toCharArray(), new Certificate[] { LvarCACert });
        LvarCAKS.setKeyEntry("tsa", LvarTSA.getPrivate(), PIN.toCharArray(), new Certificate[] { LvarTSACert, LvarCACert });
        FileOutputStream LvarOut = new FileOutputStream(LvarP12);
        LvarCAKS.store(LvarOut, PIN.toCharArray());
        LvarOut.close();
    }

    private static KeyPair generar(int pBits) throws Exception {
        KeyPairGenerator LvarGen = KeyPairGenerator.getInstance("RSA");
        LvarGen.initialize(pBits);
        return LvarGen.generateKeyPair();
    }

    private static X509Certificate certificado(X500Name pSujeto, X500Name pEmisor, KeyPair pLlaves, PrivateKey pFirmante, boolean pCA, KeyPurposeId pUso) throws Exception {
        long LvarHoy = System.currentTimeMillis();
        JcaX509v3CertificateBuilder LvarB = new JcaX509v3CertificateBuilder(pEmisor, BigInteger.valueOf(LvarHoy), new Date(LvarHoy - 86400000L), new Date(LvarHoy + 5 * 365 * 86400000L), pSujeto, pLlaves.getPublic());
        LvarB.addExtension(Extension.basicConstraints, true, new BasicConstraints(pCA));
        if (pCA) {
            LvarB.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            LvarB.addExtension(Extension.keyUsage, true, new KeyUsage(pUso == null ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.digitalSignature));
            LvarB.addExtension(Extension.extendedKeyUsage, pUso != null, new ExtendedKeyUsage(pUso != null ? pUso : KeyPurposeId.id_kp_emailProtection));
            GeneralName LvarCRL = new GeneralName(GeneralName.uniformResourceIdentifier, urlWeb() + "/crl/ca.crl");
            LvarB.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(new GeneralNames(LvarCRL)), null, null) }));
            LvarB.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, urlWeb() + "/ocsp")),
                    new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, urlWeb() + "/ca.cer")) }));
        }
        return new JcaX509CertificateConverter().getCertificate(LvarB.build(new JcaContentSignerBuilder("SHA256withRSA").build(pFirmante)));
    }
}
