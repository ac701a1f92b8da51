/*
 * Stand-in for the operating systems' certificate stores, for machines that have neither: the Windows store
 * (KeyStore "Windows-MY" and its signatures, provider SunMSCAPI) and the macOS KeychainStore. Both serve the
 * PKCS#12 file that -Dstubs.keystore names (password: -Dstubs.keystore.password), an empty store when none is named.
 * Registered by stubs/java.security; only the members that the host calls do work.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public final class CertificateStoreProvider extends Provider {

  public CertificateStoreProvider() {
    // KeychainStore is registered under SunMSCAPI too; in the JDK it belongs to the Apple provider
    // on macOS.
    super("SunMSCAPI", "1.0", "Stand-in for the Windows and macOS certificate stores");
    for (String type : new String[] {"Windows-MY", "KeychainStore"}) {
      putService(new Service(this, "KeyStore", type, Store.class.getName(), null, null) {
        public Object newInstance(Object parameter) {
          return new Store();
        }
      });
    }
    for (String algorithm : new String[] {"SHA256WithRSA", "SHA512WithRSA"}) {
      putService(new Service(this, "Signature", algorithm, Sign.class.getName(), null, null) {
        public Object newInstance(Object parameter) {
          return new Sign(algorithm);
        }
      });
    }
  }

  // Hands on to the JDK's PKCS#12 KeyStore; getKey uses the file's password, as the real stores ignore the one given
  static final class Store extends KeyStoreSpi {
    private KeyStore pkcs12;
    private char[] password;

    /**
     * The stream and password passed in are ignored in favour of the system properties, whereas
     * the JDK's KeychainStore reads the user's macOS keychain.
     */
    public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
      String file = System.getProperty("stubs.keystore");
      password = System.getProperty("stubs.keystore.password", "").toCharArray();
      pkcs12 = call(() -> KeyStore.getInstance("PKCS12"));
      try (InputStream in = file == null ? null : new FileInputStream(file)) {
        pkcs12.load(in, password);
      }
    }

    public Key engineGetKey(String alias, char[] ignored) {
      return call(() -> pkcs12.getKey(alias, password));
    }

    public Enumeration<String> engineAliases() {
      return call(() -> pkcs12.aliases());
    }

    public Certificate engineGetCertificate(String alias) {
      return call(() -> pkcs12.getCertificate(alias));
    }

    public boolean engineIsKeyEntry(String alias) {
      return call(() -> pkcs12.isKeyEntry(alias));
    }

    private static <T> T call(Callable<T> call) {
      try {
        return call.call();
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    }

    /**
     * These throw, where the JDK stores answer calls such as size and containsAlias.
     */
    public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
    public int engineSize() { throw new UnsupportedOperationException(); }
    public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  // Hands on to the JDK's signature (provider SunRsaSign)
  static final class Sign extends SignatureSpi {
    private final Signature signature;

    Sign(String algorithm) {
      try {
        signature = Signature.getInstance(algorithm, "SunRsaSign");
      } catch (Exception ex) {
        throw new IllegalStateException(ex);
      }
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      signature.initSign(key);
    }

    protected void engineUpdate(byte[] bytes, int offset, int length) throws SignatureException {
      signature.update(bytes, offset, length);
    }

    protected byte[] engineSign() throws SignatureException {
      return signature.sign();
    }

    protected void engineUpdate(byte b) { throw new UnsupportedOperationException(); }
    /**
     * Verification throws here, unlike SunMSCAPI's signatures, which verify.
     */
    protected void engineInitVerify(PublicKey key) { throw new UnsupportedOperationException(); }
    protected boolean engineVerify(byte[] signature) { throw new UnsupportedOperationException(); }
    protected void engineSetParameter(String key, Object value) { throw new UnsupportedOperationException(); }
    protected Object engineGetParameter(String key) { throw new UnsupportedOperationException(); }
  }
}
