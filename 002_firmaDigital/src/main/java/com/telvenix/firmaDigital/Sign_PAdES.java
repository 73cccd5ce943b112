/*
 * Firma PAdES de un PDF con la llave del alias de la tarjeta abierta por SmartCard.readData, con el
 * mismo sello de tiempo y las mismas fuentes de revocacion que Sign_XAdES.
 */
package com.telvenix.firmaDigital;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.utils.Utils;

public class Sign_PAdES {

    public static byte[] sign_pdf_ByteArray(byte[] pPDF, char[] pPin, String pAlias, SignaturePackaging pPackaging, SignatureLevel pLevel, String pRazon) throws Exception {
        PAdESSignatureParameters LvarParams = new PAdESSignatureParameters();
        LvarParams.setSignatureLevel(pLevel);
        LvarParams.setSignaturePackaging(pPackaging);
        LvarParams.setReason(pRazon);

        PAdESService LvarService = new PAdESService(Sign_XAdES.getVerifier());
        LvarService.setTspSource(Sign_XAdES.getTSPSource());
        DSSDocument LvarSigned = Sign_XAdES.firmar(LvarService, new InMemoryDocument(pPDF), LvarParams, pPin, pAlias);
        return Utils.toByteArray(LvarSigned.openStream());
    }
}
