/*
 * Loads a PKCS#11 provider for the card reader's native library, logs into the card's key store
 * with a PIN, and returns the certificate chain for a chosen alias. It also pulls OCSP, issuer and
 * CRL URLs out of any certificate and prints full certificate details. readData must succeed
 * first, because it registers the provider in the process-wide Security list and leaves the key
 * store in ks and the chosen alias in alias. getPrivateKey, getPrivateKey2 and getAlias read those
 * fields afterwards. logout undoes the login and the registration, and readData calls it before
 * it opens a new session and on every failure.
 */
package com.telvenix.firmaDigital;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SmartCard {
	/**
	 * Last alias visited by getChainFromKeyStore: the matching one if found, else the last one
	 * enumerated. It stays null until readData reaches step 3.
	 */
	private String alias = null;
	/**
	 * Set only by getKeyStoreFromCard; the key getters dereference it, so they throw
	 * NullPointerException if readData never opened the store.
	 */
	private KeyStore ks = null;
	/**
	 * Provider currently registered with Security; logout sets it back to null, so null means
	 * there is no open session.
	 */
	private Provider PvarPKCS11_Provider=null;
	private final static Logger LOGGER = Logger.getLogger("com.telvenix.firmaDigital.Autenticacion");
	@SuppressWarnings("unused")
	private final static String DEFAULT_TYPE = KeyStore.getDefaultType();
	
	/**
	 * Returns the validated chain for pAlias, or null when the PIN is the "****" sentinel, which
	 * acts as a logout request. Every failure is rethrown as a new Exception. Its message is
	 * chosen by LvarPaso, or by whether the cause said "PIN incorrecto" or had no message.
	 */
	public X509Certificate[] readData(final char[] pPin,final String pAlias) throws Exception {
        // Leer datos de la tarjeta
        
		X509Certificate[] LvarChain = null;
		KeyStore LvarKeyStore=null; 
		String LvarPKCS11_Config="";
        byte[] LvarPKCS11_ConfigBytes =  null;
        ByteArrayInputStream LvarPKCS11_ConfigStream = null;
        
        LOGGER.log(Level.INFO, "Paso 1");
        
        logout();
        // Stage marker read by the catch block: 1 is provider setup, 2 is opening the key store, 3
        // is reading and validating the chain.
        int LvarPaso=1;
    	try {
    		// Picks the native library by OS name: a fixed system32 path on Windows, and
    		// FirmaDigital/lib under the user's home for Mac ("Mac" or "Darwin") and for
    		// everything else.
    		String sSistemaOperativo = System.getProperty("os.name");
    		
    		if (sSistemaOperativo.contains("Windows")){
    			LvarPKCS11_Config = "name = SunPKCS11 library = c:\\windows\\system32\\asepkcs.dll";
    		}
    		else
    		{ if (sSistemaOperativo.contains("Mac") || sSistemaOperativo.contains("Darwin")){
    				LvarPKCS11_Config = "name = SunPKCS11 library = " + System.getProperty("user.home") +"/FirmaDigital/lib/libASEP11.dylib";
    			}
    			else
    			{
    				LvarPKCS11_Config = "name = SunPKCS11 library = " + System.getProperty("user.home") +"/FirmaDigital/lib/libASEP11.so";
    			}
    		}
    		
            // getBytes uses the platform default charset, so a home path with non-ASCII characters
            // is encoded according to that setting.
            LvarPKCS11_ConfigBytes = LvarPKCS11_Config.getBytes(); 
            LvarPKCS11_ConfigStream = new ByteArrayInputStream(LvarPKCS11_ConfigBytes);
            // The anonymous PrivilegedAction can only capture effectively final locals, and the
            // original stream variable is assigned twice, so a final copy is passed in.
            final ByteArrayInputStream LvarPKCS11_ConfigStream2 = LvarPKCS11_ConfigStream;
            
            // On JDK 9 and later, SunPKCS11.configure treats an argument starting with "--" as
            // inline configuration text rather than a file name; the Java 1.8 branch uses the
            // stream built above instead.
            LvarPKCS11_Config ="--" + LvarPKCS11_Config;
            
            String LvarJavaVer = System.getProperty("java.version");
            
            LOGGER.log(Level.INFO, LvarJavaVer);
            
            //En Java 1.8 se instancia SunPKCS11 por reflexion dentro de doPrivileged
            if (LvarJavaVer.startsWith("1.8."))
            {
            	
	        	// Reflection keeps a compile-time reference to the internal sun.security.pkcs11
	        	// class out of this code. Any failure inside run is logged and null is returned,
	        	// and the check below turns that null into an exception.
	        	PvarPKCS11_Provider =
	        		    AccessController.doPrivileged(
	        		        new PrivilegedAction<Provider>() {
	        		        	
								@Override
	        		            public Provider run() throws java.lang.Error {
	        		                try {
	        				            // Reflect the Class
	        			                Class LvarClassInst = Class.forName("sun.security.pkcs11.SunPKCS11");

	        			            	//Creamos los valores del Contructor a utilizar
	        			            	Object[] LvarConstVals = new Object[]{LvarPKCS11_ConfigStream2};
	        			            	//creamos el tipo de dato que recibe el constructor como parametro
	        			            	Class [] LvarConstDef = new Class[] {InputStream.class};
	        			                
	        			                // Accessing the constructor 
	        			                Constructor LvarConstInst = LvarClassInst.getConstructor(LvarConstDef);

	        			            	Provider LvarProvider = (Provider)LvarConstInst.newInstance(LvarConstVals);

	        		                    return LvarProvider;
	        		                	
	        		                } catch (Exception e) {
	        		                	LOGGER.log(Level.INFO, "Exception en LvarProvider");
	        		                	LOGGER.log(Level.SEVERE, e.getMessage());
	        		                    new java.lang.Error("");
	        		                }
	        					return null;
	        		            }
	        		        });
        	}
        	else //Otras versiones: se configura el provider SunPKCS11 existente
        	{
        		// On newer JDKs the registered SunPKCS11 is an unconfigured template, and
        		// configure returns a new configured instance. If no such provider is registered,
        		// the NullPointerException at getClass usually has no message, so it surfaces as
        		// the "No se pudo Instanciar" error.
        		Provider LvarProvider = Security.getProvider("SunPKCS11");
                Class LvarClassDef = LvarProvider.getClass();
                Method LvarMethDef = LvarClassDef.getMethod("configure", String.class);
                PvarPKCS11_Provider = (Provider) LvarMethDef.invoke(LvarProvider, LvarPKCS11_Config);
        	}

        	if (PvarPKCS11_Provider==null) {
    			 throw new Exception("SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11");
    		}

        	//Add SunPKCS11 provider
        	Security.addProvider(PvarPKCS11_Provider);

            LOGGER.log(Level.INFO, PvarPKCS11_Provider.getName());


            LvarPaso=2;
            LOGGER.log(Level.INFO, "Paso 2 ");
            
            // Throws "PIN incorrecto" on any key store load failure. The catch block maps that
            // message to its own error text regardless of the stage.
            LvarKeyStore = getKeyStoreFromCard(pPin, PvarPKCS11_Provider);
            
            // For the "****" sentinel, getKeyStoreFromCard returned null without logging in. The
            // provider is then torn down and null is returned before any chain is read.
            if (String.valueOf(pPin).equals("****"))
           	{	
        		logout();
           		return null;
           	}

            LvarPaso=3;
            // May return the chain of a different alias when pAlias is absent, or null when the
            // store has no aliases. A null chain fails at the index below and is reported through
            // the catch block.
            LvarChain = getChainFromKeyStore(LvarKeyStore,pAlias);
            
            //Chequear la validez del certificado
            Date hoy = new Date();
            // Throws CertificateExpiredException or CertificateNotYetValidException when today
            // falls outside the leaf certificate's dates. That is reported as a step 3 error.
            LvarChain[0].checkValidity(hoy);
            
            return LvarChain;
            
        } catch (Exception ex) {
        	// Logout runs before the message is chosen, so a failed attempt never leaves the
        	// provider registered or logged in.
        	logout();
            LOGGER.log(Level.SEVERE, ex.getMessage());
            // A cause without a message, such as many NullPointerExceptions, is always reported as
            // a provider instantiation failure, whatever LvarPaso says.
            if (ex.getMessage()==null)
            {
            	throw new Exception("ERROR: SmartCard Exception. No se pudo Instanciar el Provider SunPKCS11");
            }
            else
            if (ex.getMessage().equals("PIN incorrecto"))
            	throw new Exception("ERROR: PIN incorrecto");
            else
            	if (LvarPaso==1)
                    throw new Exception("ERROR: No se pudo inicializar la firma digital\n"
                            + " - Confirme que el driver ya esté instalado\n"
                             + " - Revise que su dispositivo de lectura de la firma digital esté bien conectado al puerto USB\n   (" + ex.getMessage() + ")");
            	else
            	if (LvarPaso==2)
                    throw new Exception("ERROR: No se pudo accesar la firma digital\n"
                                        + " - Revise que la tarjeta de su firma digital esté bien colocada en el lector USB\n   (" + ex.getMessage() + ")");
                else
                	
                    throw new Exception("ERROR: No se pudo procesar la firma digital\n   (" + ex.getMessage() + ")");
        }
    }
	
	/**
	 * Logs out the token, clears the provider's entries, removes it from Security by name, and
	 * nulls the field, so repeated calls do nothing. Exceptions are only printed and logged, never
	 * rethrown. The cast assumes the provider is an AuthProvider, which SunPKCS11 is.
	 */
	public void logout()
	{
        try {
	        if (PvarPKCS11_Provider != null)
	        {
	        	try { ((AuthProvider)PvarPKCS11_Provider).logout(); } catch (Exception e) { LOGGER.log(Level.SEVERE, e.getMessage()); }
	        	PvarPKCS11_Provider.clear();
	        	Security.removeProvider(PvarPKCS11_Provider.getName());
	        	PvarPKCS11_Provider=null;
	            LOGGER.log(Level.INFO, "Logout");
	        }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
    }
	
	/**
	 * Builds a PKCS11 key store through the given provider with the PIN as password protection.
	 * Every load failure, including a removed card, is collapsed into the single "PIN incorrecto"
	 * exception.
	 */
	private KeyStore getKeyStoreFromCard(char[] pPIN, Provider pPKCS11_Provider) throws Exception {
        if (String.valueOf(pPIN).equals("****"))
        	return null;

		KeyStore LvarKeyStore=null;
		
        KeyStore.Builder builder =  KeyStore.Builder.newInstance("PKCS11", pPKCS11_Provider, new KeyStore.PasswordProtection(pPIN));
        try { LvarKeyStore = builder.getKeyStore();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
            LvarKeyStore=null;
        }
        if (LvarKeyStore == null)
        {
        	throw new Exception ("PIN incorrecto");
        }
        
        // Kept so that getPrivateKey and getPrivateKey2 can fetch keys later without logging in
        // again.
        ks=LvarKeyStore;
			
        return LvarKeyStore;
    }
	
	/**
	 * Walks the aliases in enumeration order, fetching each chain and recording the alias, and
	 * stops at the first exact match. Example: with aliases A, B, C and chainName "B", it returns
	 * B's chain and alias becomes B; with "Z", it returns C's chain and alias becomes C. With no
	 * aliases it returns null and leaves alias unchanged.
	 */
	private X509Certificate[] getChainFromKeyStore(KeyStore ks, String chainName) throws Exception, KeyStoreException, CertificateException {
        //Obtener certificados del KeyStore
        Enumeration<String> aliases = ks.aliases();
		
		String alias;
        X509Certificate[] chain = null;

        while(aliases.hasMoreElements())
        {
			alias = aliases.nextElement();
			
            chain = (X509Certificate[]) ks.getCertificateChain(alias);
            this.alias=alias;
            
            if (alias.equals(chainName)){
            	break;
            }
         }
        
        return chain;
    }
	
	/**
	 * Uses the key store and alias left by the last successful readData; the PIN is passed again
	 * as the key password.
	 */
	public PrivateKey getPrivateKey(char[] pPIN) throws Exception {
		return (PrivateKey)ks.getKey(alias, pPIN);
	}
	
	public String getAlias() throws Exception{
		return this.alias;
	}

	/**
	 * Reads the key through a PrivateKeyEntry for the alias chosen by readData. A certificate
	 * without a key usage extension (getKeyUsage returns null) skips the key usage check.
	 */
	public PrivateKey getPrivateKey2(char[] pPIN) throws Exception {
		X509Certificate LvarCer = (X509Certificate)ks.getCertificate(alias);
		
        boolean[] keyUsage = LvarCer.getKeyUsage();
        boolean haveKeyUsage = false;
        
        for(int i = 0; keyUsage != null && i < keyUsage.length; i++) {
            if(keyUsage[i]) {
                haveKeyUsage = true;
                break;
            }
        }
        
        KeyStore.ProtectionParameter LvarProtecParam = new KeyStore.PasswordProtection(pPIN);
        
        KeyStore.PrivateKeyEntry LvarKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, LvarProtecParam);
        
        return LvarKeyEntry.getPrivateKey();
   
	}

    /**
     * Returns a three-slot array: slot 0 is the OCSP URL (access method 1.3.6.1.5.5.7.48.1), slot
     * 1 is the CA issuers URL (access method 1.3.6.1.5.5.7.48.2), and slot 2 holds the CRL URLs
     * from getCRLurl. Slots with no matching entry stay null.
     */
    public static String[] getUrls(X509Certificate certificate)  throws Exception  {
        String LvarURLs[] = new String[3];
        String oid = "1.3.6.1.5.5.7.1.1";
        // Authority Information Access extension. getExtensionValue returns its DER content
        // wrapped in an OCTET STRING, so two decoding passes follow.
        byte[] aiaExtensionDER = certificate.getExtensionValue(oid);
        ASN1InputStream asn1InputStream = null;

        if(aiaExtensionDER == null) 
        	throw new Exception("The certificate has no Authority information access");

        try {
            ASN1InputStream aiaExtensionSeq = new ASN1InputStream(new ByteArrayInputStream(aiaExtensionDER));
            DEROctetString derObjectString = (DEROctetString) aiaExtensionSeq.readObject();
            aiaExtensionSeq.close();

            //this an octet string that needs to be decoded
            asn1InputStream = new ASN1InputStream(derObjectString.getOctets());
            //now decoding the file
            ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
            asn1InputStream.close();

            AccessDescription accessDescription = null;

            for(int i = 0; i < asn1Sequence.size(); i++) {
                // The loop stops only once both slots are filled, so a later entry of one kind
                // overwrites an earlier one until the other kind appears. Example: OCSP a, OCSP b,
                // issuers c gives slot 0 = b and slot 1 = c.
                accessDescription = AccessDescription.getInstance((ASN1Sequence) asn1Sequence.getObjectAt(i));	
                if (accessDescription.getAccessMethod().toString().equalsIgnoreCase("1.3.6.1.5.5.7.48.1"))
                {
	                GeneralName gn = accessDescription.getAccessLocation();
	                LvarURLs[0] = gn.getName().toString();
	                if (LvarURLs[1] != null)
	                	break;
                }
                else
                	if (accessDescription.getAccessMethod().toString().equalsIgnoreCase("1.3.6.1.5.5.7.48.2"))
	                {
		                GeneralName gn = accessDescription.getAccessLocation();
		                LvarURLs[1] = gn.getName().toString();	
		                if (LvarURLs[0] != null)
		                	break;
	                }
            }

            if(LvarURLs == null) {
                throw new Exception("The certificate has AIA extension but no OCSP could be found");
            }
            // Null when the certificate has no CRL distribution points extension.
            LvarURLs[2]=getCRLurl(certificate);

        } catch(Exception exc) {
            // Any parse, cast or lookup failure, including one from getCRLurl, is wrapped in a
            // single exception carrying the cause's toString.
            throw new Exception("It was an error while getting extension in order to get the OCSP url.\n" + exc.toString());
        }  finally {
            if(asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch(IOException ex) {
                }
            }
        }

        return LvarURLs;
    }
    
    
    //Separados por ","
    public static String getCRLurl(X509Certificate certificate) throws CertificateParsingException {
    	// Collects every URI from full-name distribution points and joins them with commas. It
    	// returns null when the extension is absent or unreadable, and an empty string when the
    	// extension has no URI entries.
    	String LvarURLs = "";
        ASN1Primitive obj;
			try {
				// OID de la extension cRLDistributionPoints
				obj = getExtensionValue(certificate, "2.5.29.31");
			} catch (IOException e) {
				// A decoding error is treated the same as a missing extension.
				obj = null;
			}
			if(obj == null) {
				return null;
			}
			CRLDistPoint dist = CRLDistPoint.getInstance(obj);
			DistributionPoint[] dists = dist.getDistributionPoints();
			for (DistributionPoint p : dists) {
				DistributionPointName distributionPointName = p.getDistributionPoint();
				// Look for URIs in fullName
				if (DistributionPointName.FULL_NAME == distributionPointName.getType()) {
					// Only full-name points are read; points given as a name relative to the
					// issuer are skipped.
					GeneralNames generalNames = (GeneralNames)distributionPointName.getName();
					GeneralName[] names = generalNames.getNames();
					for (GeneralName name : names) {
						// Look for an URI
						if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
							// The URI is an IA5String under an implicit context tag, hence
							// explicit is false.
							ASN1IA5String derStr = 
								DERIA5String.getInstance((ASN1TaggedObject)name.toASN1Primitive(), false);
							// The first URI is stored alone and later ones are appended after a
							// comma. Example: URIs x and y give "x,y".
							if (LvarURLs.equals(""))
								LvarURLs = derStr.getString();
							else
								LvarURLs = LvarURLs + "," + derStr.getString();
						}
					}
				}
			}
			return LvarURLs;
	}
    
    
	/**
	 * Unwraps the OCTET STRING that getExtensionValue puts around an extension's DER value and
	 * decodes the inner object. It returns null when the OID is absent.
	 */
	private static ASN1Primitive getExtensionValue(X509Certificate certificate, String oid)
		throws IOException {
		byte[] bytes = certificate.getExtensionValue(oid);
		if (bytes == null) {
			return null;
		}
		ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
		ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
		aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
		return aIn.readObject();
	}

  	/**
  	 * Prints diagnostics to standard output. Each check has its own try so one failure does not
  	 * stop the rest, but the information section below is not guarded.
  	 */
  	public static void sbPrintCert(String alias,X509Certificate cert) throws Exception  {
    	System.out.println("====================================================================================");
        System.out.println(alias); 
    	System.out.println("====================================================================================");
        System.out.println(); 
        System.out.println(); 
        System.out.println("*** Procesos : Error ***"); 
	  	try {
	        System.out.print("checkValidity : ");
	        cert.checkValidity();
	        System.out.print("OK");
	  	} catch (Exception e) {
	        System.out.print(e.toString());
	  	} finally {
	        System.out.println();
	  	}
	  	try {
	        System.out.print("checkValidity(pasado) : ");
	        // 25 milliseconds after the epoch, earlier than any realistic notBefore, so this check
	        // reports not-yet-valid for ordinary certificates.
	        Date pasado = new Date(25);
	        cert.checkValidity(pasado);
	        System.out.print("OK");
	  	} catch (Exception e) {
	        System.out.print(e.toString());
	  	} finally {
	        System.out.println();
	  	}
	  	try {
	  		System.out.print("verifiy(getPublicKey) : ");
	  		// Succeeds only if the certificate is signed by its own key, as with a self-signed
	  		// root.
	  		cert.verify(cert.getPublicKey());
	        System.out.print("OK");
	  	} catch (Exception e) {
	        System.out.print(e.toString());
	  	} finally {
	        System.out.println();
	  	}
	  	try {
	  		System.out.print("verifiy(getPublicKey,getIssuerX500Principal().getName()) : ");
	  		cert.verify(cert.getPublicKey(),cert.getIssuerX500Principal().getName());
	        System.out.print("OK");
	  	} catch (Exception e) {
	        System.out.print(e.toString());
	  	} finally {
	        System.out.println();
	  	}
        System.out.println("*** Informacion ***"); 
	    System.out.println("getClass().getName():     " + cert.getClass().getName());
	    System.out.println("getBasicConstraints:      " + cert.getBasicConstraints()); 
	    // getExtendedKeyUsage returns null when the extension is absent; then nothing is listed.
	    System.out.println("getExtendedKeyUsage:"); if (cert.getExtendedKeyUsage() != null) for (String s:cert.getExtendedKeyUsage()) System.out.println("    " + s); 
	    System.out.println("getIssuerAlternativeNames:" + cert.getIssuerAlternativeNames()); 
	    System.out.println("getIssuerDN:              " + cert.getIssuerDN());
	    System.out.println("getIssuerUniqueID:        " + Arrays.toString(cert.getIssuerUniqueID()));
	    System.out.println("getIssuerX500Principal:   " + cert.getIssuerX500Principal()); 
	    System.out.println("getKeyUsage:              " + Arrays.toString(cert.getKeyUsage())); 
	    System.out.println("getNotAfter:              " + cert.getNotAfter()); 
	    System.out.println("getNotBefore:             " + cert.getNotBefore()); 
	    System.out.println("getPublicKey:             " + cert.getPublicKey()); 
	    System.out.println("getSigAlgName:            " + cert.getSigAlgName()); 
	    System.out.println("getSerialNumber:          " + cert.getSerialNumber()); 
	    System.out.println("getSigAlgOID:             " + cert.getSigAlgOID()); 
	    System.out.println("getSubjectDN:             " + cert.getSubjectDN()); 
	    System.out.println("getSubjectUniqueID:       " + Arrays.toString(cert.getSubjectUniqueID()));
	    System.out.println("getSubjectX500Principal:  " + cert.getSubjectX500Principal()); 
	    System.out.println("getType:                  " + cert.getType()); 
	    System.out.println("getVersion:               " + cert.getVersion()); 
	    System.out.println("hasUnsupportedCriticalExtension: " + cert.hasUnsupportedCriticalExtension());
	    System.out.println("hashCode:                 " + cert.hashCode()); 
        System.out.println("*** DATOS BINARIOS ***"); 
	    System.out.println("getEncoded:               " + Criptografia.byteArrayToHexString(cert.getEncoded()));
    	System.out.println("ExtensionOIDs & ExtensionValues (Critical & NonCritical):"); 
    	System.out.println("a) getCriticalExtensionOIDs=getExtensionValue(OID)"); 
        for (String s:cert.getCriticalExtensionOIDs()) System.out.println("       " + s + " = " + Criptografia.byteArrayToHexString(cert.getExtensionValue(s)));
    	System.out.println("b) getNonCriticalExtensionOIDs=getExtensionValue(OID)"); 
	    for (String s:cert.getNonCriticalExtensionOIDs()) System.out.println("       " + s + " = " + Criptografia.byteArrayToHexString(cert.getExtensionValue(s)));
	    System.out.println("getSigAlgParams:          " + Criptografia.byteArrayToHexString(cert.getSigAlgParams()));
	    System.out.println("getSignature:             " + Criptografia.byteArrayToHexString(cert.getSignature()));
	    System.out.println("getTBSCertificate:        " + Criptografia.byteArrayToHexString(cert.getTBSCertificate()));
        System.out.println("*** toString ***"); 
    	System.out.println("toString:                 " + cert.toString()); 
        System.out.println("====================================================================================");
     }
}
