/*
 * Firma XAdES de un XML con la llave y el certificado del alias de la tarjeta que SmartCard.readData
 * acaba de abrir (su provider SunPKCS11 queda registrado en Security). El sello de tiempo viene del
 * servicio RFC 3161 de la propiedad firmaDigital.tsa; la revocacion, de las fuentes en linea de DSS.
 */
package com.telvenix.firmaDigital;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.spi.x509.aia.DefaultAIASource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

public class Sign_XAdES {

    // Servicio de sellos de tiempo: la propiedad firmaDigital.tsa; por omision una direccion de ejemplo que se fija en la instalacion
    public static String getTSA() {
        return System.getProperty("firmaDigital.tsa", "http://tsa.firma.example/tsaHttp/");
    }

    public static CommonCertificateVerifier getVerifier() {
        CommonCertificateVerifier LvarCV = new CommonCertificateVerifier();
        LvarCV.setCrlSource(new OnlineCRLSource());
        LvarCV.setOcspSource(new OnlineOCSPSource());
        LvarCV.setAIASource(new DefaultAIASource());
        LvarCV.setCheckRevocationForUntrustedChains(true);
        return LvarCV;
    }

    public static OnlineTSPSource getTSPSource() {
        return new OnlineTSPSource(getTSA(), new TimestampDataLoader());
    }

    // Llena el certificado y la cadena del alias y firma lo que DSS pide firmar con la llave de la tarjeta
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static DSSDocument firmar(DocumentSignatureService pService, DSSDocument pDoc, AbstractSignatureParameters pParams, char[] pPin, String pAlias) throws Exception {
        KeyStore LvarKS = KeyStore.getInstance("PKCS11");
        LvarKS.load(null, pPin);
        List<CertificateToken> LvarChain = new ArrayList<CertificateToken>();
        for (Certificate LvarCert : LvarKS.getCertificateChain(pAlias))
            LvarChain.add(new CertificateToken((X509Certificate) LvarCert));
        pParams.setSigningCertificate(LvarChain.get(0));
        pParams.setCertificateChain(LvarChain);
        pParams.setDigestAlgorithm(DigestAlgorithm.SHA256);

        ToBeSigned LvarTBS = pService.getDataToSign(pDoc, pParams);
        SignatureAlgorithm LvarAlg = SignatureAlgorithm.RSA_SHA256;
        Signature LvarSig = Signature.getInstance(LvarAlg.getJCEId(), LvarKS.getProvider());
        LvarSig.initSign((PrivateKey) LvarKS.getKey(pAlias, pPin));
        LvarSig.update(LvarTBS.getBytes());
        return pService.signDocument(pDoc, pParams, new SignatureValue(LvarAlg, LvarSig.sign()));
    }

    public static String sign_xml_string(String pXML, char[] pPin, String pAlias, SignaturePackaging pPackaging, boolean pRolFirmante, SignatureLevel pLevel, String pRazon) throws Exception {
        XAdESSignatureParameters LvarParams = new XAdESSignatureParameters();
        LvarParams.setSignatureLevel(pLevel);
        LvarParams.setSignaturePackaging(pPackaging);
        if (pRolFirmante) LvarParams.bLevel().setClaimedSignerRoles(Arrays.asList(pRazon));

        XAdESService LvarService = new XAdESService(getVerifier());
        LvarService.setTspSource(getTSPSource());
        DSSDocument LvarSigned = firmar(LvarService, new InMemoryDocument(pXML.getBytes(StandardCharsets.UTF_8)), LvarParams, pPin, pAlias);
        return new String(eu.europa.esig.dss.utils.Utils.toByteArray(LvarSigned.openStream()), StandardCharsets.UTF_8);
    }
}
