/*
 * Runs a loop that answers JSON requests read from standard input, using the certificates and
 * private keys of the operating system's own keystore. On macOS it can also use a PKCS#11 hardware
 * token. The constructor picks the Windows or macOS store once, and main then handles one message
 * at a time: it sets cryptAlg and the hardware flag, then dispatches on "operation" to sign, list
 * or look up certificates, or report a version, writing one JSON reply through Utils.sendMessage.
 * The token store osxKeyStore starts null and is opened lazily, by the listing requests or by
 * getPrivateKey. Once set, isHardToken is never cleared, so it carries over to later requests.
 */
package br.com.dalnelix.digitalsignatures.extension;

import br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil.CertificadoICPBrasil;
import br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil.TipoPessoa;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves every request, so the flags, the chosen algorithm and both keystores are
 * shared across the whole read loop.
 */
public class FEPWebHostExtension {

	/**
	 * At most one of isMac and isWindows is set, by the constructor; on any other OS both stay
	 * false and keyStore is never loaded.
	 */
	boolean isMac = false;
	boolean isWindows = false;
	/**
	 * Only ever assigned true, by main when a request asks for hardware on a Mac; getPrivateKey
	 * needs it before it will search the token.
	 */
	boolean isHardToken = false;
	/**
	 * Overwritten by main for every request; only the plain Signature path of signHash reads it.
	 */
	String cryptAlg;
	public static String KEY_STORE_TYPE_WINDOWS = "Windows-MY";
	public static String JCE_PROVIDER_TYPE_WINDOWS = "SunMSCAPI";
	public static String KEY_STORE_TYPE_MAC = "KeychainStore";
	public static String JCE_PROVIDER_TYPE_MAC = "SunRsaSign";
	public static String SIGN_ALG_SHA256 = "SHA256WithRSA";
  public static String SIGN_ALG_SHA512 = "SHA512WithRSA";
	/**
	 * Stays null if the OS is unsupported or loading fails; every lookup and listing enumerates it
	 * first.
	 */
	KeyStore keyStore = null;
  /**
   * Null until loadOSXPKCS11Keystore succeeds, so the null checks in main and getPrivateKey double
   * as "token not opened yet".
   */
  KeyStore osxKeyStore = null;

  //##### Detect the OS and open its native keystore
	public FEPWebHostExtension() {
		// Registers Bouncy Castle so that the "BC" cipher requested by signHash's onlyEncrypt path
		// can be found.
		Security.addProvider(new BouncyCastleProvider());

		String osName = System.getProperty("os.name");
		Utils.log("os.name : " + osName);
		Utils.log("temp dir : " + System.getProperty("java.io.tmpdir"));

		// Case-insensitive substring match, so "Windows 10" sets isWindows and "Mac OS X" sets
		// isMac.
		if (osName.toUpperCase().indexOf("WINDOWS") > -1) {
			isWindows = true;
			isMac = false;
		} else if (osName.toUpperCase().indexOf("MAC") > -1) {
			isWindows = false;
			isMac = true;
		}

		// Only a default; main replaces it before each request is handled.
		cryptAlg = SIGN_ALG_SHA256;
		if (cryptAlg != null && !cryptAlg.equalsIgnoreCase("")) {
			Utils.log("Using algorithm : " + cryptAlg);
		} else {
			Utils.log("Error retrieving sign algorithm, cryptAlg null");
		}

		try {
			if (isMac) {
				Utils.log("MACOS keystore initialized.");
				this.keyStore = KeyStore.getInstance(KEY_STORE_TYPE_MAC);
				// These OS-backed store types read their entries from the system store, so no
				// stream or password is passed.
				this.keyStore.load(null, null);
			} else if (isWindows) {
				Utils.log("Windows keystore initialized.");
				this.keyStore = KeyStore.getInstance(KEY_STORE_TYPE_WINDOWS);
				this.keyStore.load(null, null);
			} else {
				Utils.log("OS not supported.");
			}
		} catch (Exception ex) {
			// A failure is only logged; the object is still built, with keyStore possibly null.
			Utils.log("Error while setting up Keystore : " + ex.getMessage());
		}
	}

  // Start the app
	public static void main(String[] args) {
		Utils.log("Starting the app...");

		FEPWebHostExtension app = new FEPWebHostExtension();

    // Keep reading messages from stdIn until communication fails
		try {
			// The loop has no normal exit: it ends only when an exception reaches the catches
			// below, after which the process exits.
			while (true) {
        String s = Utils.readMessage(System.in); // Read from stdIn
        Utils.log("Host received " + s);
				// A message that is not valid JSON throws here, and the outer catch then ends the
				// whole loop.
				JSONObject obj = new JSONObject(s);

        //##### Setting cryptAlgorithm to be sha256WithRSA or sha512WithRSA
        if (obj.has("cryptAlg") && obj.getString("cryptAlg").equalsIgnoreCase("SHA512WithRSA")) {
          app.cryptAlg = SIGN_ALG_SHA512;
        }
        else {
          app.cryptAlg = SIGN_ALG_SHA256;
        }
        
        Utils.log("Using cryptAlg : "+app.cryptAlg);

        //##### On Mac, flag the use of a hardware token when requested
        if (obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore == null) {
          app.isHardToken = true;
					Utils.log("Using hardware TOKEN");
        }

        //##### Performing signature on input byte Array
        if (obj.getString("operation").equals("sign")) {
          try {
						String serial = obj.getString("serial");
						String contentBase64 = obj.getString("contentBase64");

						String id_operation = null;
						if (obj.has("id_operation")) {
							id_operation = obj.getString("id_operation");
						}

            Utils.log("Consultando certificado com serial : "+serial);
						// Passing isHardToken lets getPrivateKey fall back to the token after the
						// OS keystore has no match.
						PrivateKey privateKey = app.getPrivateKey(serial, app.isHardToken);
						if (privateKey != null) {
							Utils.log("Certificado com serial : "+serial+" encontrado");

							// Only the exact string "true" turns this on; anything else uses the
							// regular Signature path.
							boolean onlyEncrypt = obj.has("onlyEncrypt") && obj.getString("onlyEncrypt").equals("true");
							Utils.log("onlyEncrypt : "+onlyEncrypt);

							// signHash wraps every failure in IllegalStateException, which the
							// catch below turns into the generic "invalid" reply.
							String signedContent = app.signHash(contentBase64, privateKey, onlyEncrypt);

							JSONObject jsonObjSuccess = new JSONObject();
							jsonObjSuccess.put("success", true);
							jsonObjSuccess.put("signedContent", signedContent);

							// The caller's id_operation is echoed back only when it was sent and
							// is not empty.
							if (id_operation != null && !id_operation.equalsIgnoreCase("")) {
								jsonObjSuccess.put("id_operation", id_operation);
							}

							Utils.sendMessage(jsonObjSuccess.toString());
							Utils.log("Sent Back from "+s+" return : "+jsonObjSuccess.toString());
						} else {
							Utils.log("Serial de certificado inexistente");
							JSONObject jsonObjError = new JSONObject();
							jsonObjError.put("success", false);
              jsonObjError.put("message", "Serial "+serial+" de certificado inexistente");

							if (id_operation != null && !id_operation.equalsIgnoreCase("")) {
								jsonObjError.put("id_operation", id_operation);
							}

							try {
								Utils.sendMessage(jsonObjError.toString());
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					} catch (Exception e) {
					  // Any failure in this branch, including missing "serial" or "contentBase64"
					  // keys, gives a reply without id_operation.
					  Utils.log("Erro inesperado ao assinar");
            try {
              Utils.sendMessage("{\"success\":false,\"message\":\"invalid\"}");
            } catch (IOException ex) {
              ex.printStackTrace();
            }
					}
        }

        //##### Listing all certificates, also from the OSX keystore when useHardware is true
        else if (obj.getString("operation").equals("listcerts")) {
          try {
            JSONArray jsonArray = new JSONArray();

            // Unlike signing, listing opens the token right away, because its entries are needed
            // now.
            if (obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore == null) {
              app.isHardToken = true;
              app.loadOSXPKCS11Keystore();
              Utils.log("Using hardware TOKEN");
            }
            // Each call to loadCertsFromKeystore removes duplicates only within its own keystore,
            // so a certificate held in both stores is listed twice.
            loadCertsFromKeystore(app.keyStore, jsonArray, null, null);

            // osxKeyStore is non-null here only if the token was opened, either just above or by
            // an earlier request.
            if (obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore != null) {
              loadCertsFromKeystore(app.osxKeyStore, jsonArray, null, null);
            }

            JSONObject jsonObjSuccess = new JSONObject();
            jsonObjSuccess.put("success", true);
            jsonObjSuccess.put("certificates", jsonArray);
            Utils.log("Sending : " + jsonObjSuccess.toString().length() + " size");
            Utils.sendMessage(jsonObjSuccess.toString());
          } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidNameException e) {
            Utils.log("Error Getting Certificates : " + e.getMessage());
            Utils.sendMessage("{\"success\":false,\"message\":\"invalido\"}");
          }
        }

        else if (obj.getString("operation").equals("getCertBySerial")) {
          try {
            JSONArray jsonArray = new JSONArray();

            //##### Read Extension and OSX Certs...
            if (obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore == null) {
              app.isHardToken = true;
              app.loadOSXPKCS11Keystore();
              Utils.log("Using hardware TOKEN");
            }
            loadCertsFromKeystore(app.keyStore, jsonArray, obj.getString("serial"), null);

            // The token is searched only when the OS keystore produced no match.
            if (jsonArray.length() < 1 && obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore != null) {
              loadCertsFromKeystore(app.osxKeyStore, jsonArray, obj.getString("serial"), null);
            }

            JSONObject jsonObjSuccess = new JSONObject();
            jsonObjSuccess.put("success", true);
            jsonObjSuccess.put("certificates", jsonArray);
            Utils.log("Sending : " + jsonObjSuccess.toString().length() + " size");
            Utils.sendMessage(jsonObjSuccess.toString());
          } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidNameException e) {
            Utils.log("Error Getting Certificates : " + e.getMessage());
            Utils.sendMessage("{\"success\":false,\"message\":\"invalido\"}");
          }
        }

        else if (obj.getString("operation").equals("getCertByCPF")) {
          try {
            JSONArray jsonArray = new JSONArray();

            //##### Read Extension and OSX Certs...
            if (obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore == null) {
              app.isHardToken = true;
              app.loadOSXPKCS11Keystore();
              Utils.log("Using hardware TOKEN");
            }
            // Matching on CPF is case-insensitive and filters on the CPF that CertificadoICPBrasil
            // extracts.
            loadCertsFromKeystore(app.keyStore, jsonArray, null, obj.getString("cpf"));

            if (jsonArray.length() < 1 && obj.has("useHardware") && obj.getString("useHardware").equals("true") && app.isMac && app.osxKeyStore != null) {
              loadCertsFromKeystore(app.osxKeyStore, jsonArray, null, obj.getString("cpf"));
            }

            JSONObject jsonObjSuccess = new JSONObject();
            jsonObjSuccess.put("success", true);
            jsonObjSuccess.put("certificates", jsonArray);
            Utils.log("Sending : " + jsonObjSuccess.toString().length() + " size");
            Utils.sendMessage(jsonObjSuccess.toString());
          } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | InvalidNameException e) {
            Utils.log("Error Getting Certificates : " + e.getMessage());
            Utils.sendMessage("{\"success\":false,\"message\":\"invalido\"}");
          }
        }

        else if (obj.getString("operation").equals("version")) {
					JSONObject jsonObjSuccess = new JSONObject();
					jsonObjSuccess.put("success", true);
					// The version string is fixed in code.
					jsonObjSuccess.put("version", "1.3.5");
					Utils.log("Sending Version : " + jsonObjSuccess.toString().length());

					Utils.sendMessage(jsonObjSuccess.toString());
        }

        else {
					try {
						Utils.sendMessage("{\"success\":false,\"message\":\"invalido\"}");
					} catch (IOException e) {
						Utils.log("Error sending return data : " + e.getMessage());
						e.printStackTrace();
					}
        }
			}
      } catch (InterruptedIOException ioe) {
        Utils.log("Blocked communication");
      } catch (Exception e) {
        Utils.log("Error : "+e.getMessage());
      }
    // Reached after any exception; the exit status is 0 in every case.
    System.exit(0);
  }


  //##### Load Certificates and extract needed metadata
	private static void loadCertsFromKeystore(KeyStore keyStore, JSONArray jsonArray, String serial2filter, String cpf2filter) throws KeyStoreException, InvalidNameException, NoSuchAlgorithmException, CertificateEncodingException {
	  Utils.log("Executing loadCertsFromKeystore");
		Enumeration<String> aliases = keyStore.aliases();
		Map<String, String> mapDup = new HashMap<>();

    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

      CertificadoICPBrasil certificadoICPBrasil = null;
      try {
        // Certificates that are not ICP-Brasil only log here and are skipped, because
        // certificadoICPBrasil stays null.
        certificadoICPBrasil = CertificadoICPBrasil.getInstance(cert);
      } catch (Exception ex) {
        Utils.log("Cert : " + alias + " is not ICP-Brasil or not CPF/CNPJ " + ex.getMessage());
      }

      if (certificadoICPBrasil != null) {
        if (certificadoICPBrasil.getTipoPessoa() == TipoPessoa.PESSOA_FISICA || certificadoICPBrasil.getTipoPessoa() == TipoPessoa.PESSOA_JURIDICA) {
        	if (serial2filter != null) {
        		// The filter is parsed as a decimal BigInteger, so "0123" matches serial 123. A
        		// non-numeric filter throws NumberFormatException, which is not among main's
        		// caught types.
        		if (new BigInteger(serial2filter).equals(cert.getSerialNumber()) && !mapDup.containsKey(cert.getSerialNumber().toString())) {
              putCertInArray(jsonArray, alias, cert, certificadoICPBrasil);
              mapDup.put(cert.getSerialNumber().toString(), null);
            }
          } else if (cpf2filter != null) {
            if (certificadoICPBrasil.getDadoPessoa().getCpf().equalsIgnoreCase(cpf2filter) && !mapDup.containsKey(cert.getSerialNumber().toString())) {
              putCertInArray(jsonArray, alias, cert, certificadoICPBrasil);
              mapDup.put(cert.getSerialNumber().toString(), null);
            }
          }
          else if (!mapDup.containsKey(cert.getSerialNumber().toString())) {
            putCertInArray(jsonArray, alias, cert, certificadoICPBrasil);
            mapDup.put(cert.getSerialNumber().toString(), null);
          }
        }
      }
    }
  }

  //##### Building JSON with metadata to send as return
	private static void putCertInArray(JSONArray jsonArray, String alias, X509Certificate cert, CertificadoICPBrasil certificadoICPBrasil) throws InvalidNameException, CertificateEncodingException, NoSuchAlgorithmException {
		// An expired certificate is skipped silently. The caller still records its serial, so a
		// later entry with the same serial is not added either.
		if (cert.getNotAfter().before(new Date())) {
			return;
		}

		JSONObject jsonObj = new JSONObject();
		// NFD splits accented letters into a base letter plus a combining mark, and the regex
		// drops the mark, so "João" becomes "Joao".
		String aliasWoInvalidChars = Normalizer.normalize(alias, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");// Cleaninig only weird chars
    String issuerWoInvalidChars = Normalizer.normalize(cert.getIssuerDN().getName(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""); // Cleaninig weird chars

    // If the issuer DN has no CN, the loop leaves issuerWoInvalidChars as the full DN. An
    // unparsable DN throws InvalidNameException to the caller.
    LdapName ln = new LdapName(issuerWoInvalidChars);
    for (Rdn rdn : ln.getRdns()) {
      if (rdn.getType().equalsIgnoreCase("CN")) {
        issuerWoInvalidChars = rdn.getValue().toString();
        break;
      }
    }

    // Formating Alias
    if (aliasWoInvalidChars.indexOf(":") > -1) {
      // Keeps only the text before the first colon, e.g. "ABC:123" becomes "ABC"; the result is
      // upper-cased below.
      aliasWoInvalidChars = aliasWoInvalidChars.substring(0, aliasWoInvalidChars.indexOf(":"));
    }

		// Formats in the JVM's default time zone, with milliseconds and a numeric offset such as
		// -0300.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		jsonObj.put("alias", aliasWoInvalidChars.toUpperCase());
		jsonObj.put("issuer", issuerWoInvalidChars);
		jsonObj.put("cpf", certificadoICPBrasil.getDadoPessoa().getCpf());
		jsonObj.put("expires", simpleDateFormat.format(cert.getNotAfter()));
		jsonObj.put("serial", cert.getSerialNumber().toString());
		// The DER certificate uses standard Base64, while signHash returns URL-safe Base64.
		jsonObj.put("certBase64", Base64.encodeBase64String(cert.getEncoded()));

		jsonArray.put(jsonObj);
  }

  //##### Signing the base64 hash with the given private key
	public String signHash(String base64Hash, PrivateKey privateKey, boolean onlyEncrypt) {
		try {
		  byte[] hash = Base64.decodeBase64(base64Hash);

		  byte[] signedBytes = null;
		  if (!onlyEncrypt) {
          Signature signature = null;
          if (isMac) {
            signature = Signature.getInstance(cryptAlg); // the provider that takes the key: the keychain's or the token's
          } else {
            // On Windows the provider is pinned to SunMSCAPI, the provider behind the Windows-MY
            // keystore.
            signature = Signature.getInstance(cryptAlg, JCE_PROVIDER_TYPE_WINDOWS);
          }

          signature.initSign(privateKey);

          signature.update(hash);
          signedBytes = signature.sign();
        }
        // We just encrypt the digest with the private key
        //SHA-512: (0x)30 51 30 0d 06 09 60 86 48 01 65 03 04 02 03 05 00 04 40 || H.
        else {
          DERObjectIdentifier sha512oid_ = new DERObjectIdentifier("2.16.840.1.101.3.4.2.3"); // SHA-512
          AlgorithmIdentifier  sha512aid_ = new AlgorithmIdentifier(sha512oid_, null);
          DigestInfo di = new DigestInfo(sha512aid_, hash);
          // The encoding is the DER DigestInfo: the algorithm identifier followed by the raw hash
          // bytes exactly as given.
          byte[] plainSig = di.getEncoded();

          Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
          cipher.init(Cipher.ENCRYPT_MODE, privateKey);
          signedBytes = cipher.doFinal(plainSig);
        }

        // URL-safe alphabet with no padding: '-' and '_' replace '+' and '/', and no '=' is
        // appended.
        return Base64.encodeBase64URLSafeString(signedBytes);
		} catch (Exception ex) {
		  // Every checked or runtime failure comes out as one IllegalStateException carrying the
		  // original cause.
		  throw new IllegalStateException("ERRO : "+ex.getMessage(), ex);
    }
	}

  //##### Retrieve the private key of the certificate with the given serial
	public PrivateKey getPrivateKey(String serial, boolean checkHardware) throws Exception {
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Utils.log("Verifying if certificate with alias : " + alias + " has a private key.");
			// Entries that hold only a certificate are skipped, so a matching serial without a key
			// is not returned.
			if (keyStore.isKeyEntry(alias)) { // First, test if the alias actually has a private key

        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

        Utils.log("Comparing certificate serial : '" + cert.getSerialNumber().toString() + "' with serial selected : '" + serial + "'");

				// A plain string comparison, so unlike the BigInteger filter in
				// loadCertsFromKeystore, "0123" does not match serial 123.
				if (cert.getSerialNumber().toString().equalsIgnoreCase(serial)) {
				  Utils.log("Certificate serial FOUND");
          if (isMac) {
            // On macOS a non-null placeholder password is passed to the keychain; other systems
            // pass null.
            return (PrivateKey) keyStore.getKey(alias, "DUMMY".toCharArray());
          } else {
            return (PrivateKey) keyStore.getKey(alias, null);
          }
        }
        else {
          Utils.log("Certificate serial NOT FOUND");
        }
			}
		}

    if (isMac && isHardToken && checkHardware) {
      if (osxKeyStore == null) {
        // If opening the token fails, osxKeyStore stays null, the aliases call below throws, and
        // main's sign branch replies with "invalid".
        loadOSXPKCS11Keystore();
      }

      Enumeration<String> aliasesToken = osxKeyStore.aliases();
      while (aliasesToken.hasMoreElements()) {
        String alias = aliasesToken.nextElement();
        if (osxKeyStore.isKeyEntry(alias)) { // First, test if the alias actually has a private key

          X509Certificate cert = (X509Certificate) osxKeyStore.getCertificate(alias);

          if (cert.getSerialNumber().toString().equalsIgnoreCase(serial)) {
            // A null password is passed; any token login goes through the callback handler set in
            // loadOSXPKCS11Keystore.
            return (PrivateKey) osxKeyStore.getKey(alias, null);
          }
        }
      }
    }

    return null;
	}

  //##### Open the PKCS#11 hardware token whose module -Dpkcs11.library names; its PIN is asked in a dialog when it needs a login
	public void loadOSXPKCS11Keystore(){
    try {
      Provider provider = Security.getProvider("SunPKCS11").configure("--name=FEPToken\nlibrary=" + System.getProperty("pkcs11.library"));
      ((AuthProvider) provider).setCallbackHandler(callbacks -> {
        for (Callback callback : callbacks) {
          JPasswordField pin = new JPasswordField();
          // Because of the short-circuit, the dialog is shown only for password callbacks;
          // pressing Cancel leaves the password unset.
          if (callback instanceof PasswordCallback && JOptionPane.showConfirmDialog(null, pin, "PIN do token", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            ((PasswordCallback) callback).setPassword(pin.getPassword());
          }
        }
      });
      Security.addProvider(provider);
      KeyStore tokenKeyStore = KeyStore.getInstance("PKCS11", provider);
      // Loading with no protection parameter makes the provider use the handler above when the
      // token needs its PIN.
      tokenKeyStore.load(null, null);
      // Assigned only after a successful load, so a failed attempt leaves the "not opened yet"
      // null in place.
      osxKeyStore = tokenKeyStore;
    } catch (Exception ex) {
      Utils.log("Error while setting up PKCS11 Keystore : " + ex.getMessage());
    }
  }
}
