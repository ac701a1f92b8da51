/*
 * Runs FEPWebHostExtension as a separate JVM, as a browser would. It writes length-prefixed JSON
 * requests to the host's stdin, closes it, and reads replies with Utils.readMessage until end of
 * input. store() builds one PKCS#12 file before all tests, and the stub certificate-store provider
 * serves it to every host run. The tests compare replies with the serials and encodings of the
 * shared pessoa and empresa entries. The last test instead drives a host instance inside this JVM
 * against a SoftHSM2 token.
 */
package br.com.dalnelix.digitalsignatures.extension;

import static br.com.dalnelix.digitalsignatures.extension.TestCertificates.PF_DADOS;
import static br.com.dalnelix.digitalsignatures.extension.TestCertificates.RESPONSAVEL_DADOS;
import static br.com.dalnelix.digitalsignatures.extension.TestCertificates.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.DEROctetString;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FEPWebHostExtensionTest {

  /**
   * verifies() always checks a signature over these bytes, so it only fits replies to requests
   * that sent CONTENT.
   */
  static final byte[] CONTENT = "conteudo a assinar".getBytes();

  /**
   * Static, so the folder and store.p12 live for the whole class and every test's host reads the
   * same file.
   */
  @TempDir
  static Path folder;
  static PrivateKeyEntry pessoa;
  static PrivateKeyEntry empresa;

  // The stand-in store's file: a person's and a company's certificate, one without ICP-Brasil data and an expired one
  @BeforeAll
  static void store() throws Exception {
    // PF_DADOS as an OCTET STRING, the encoding the host's certificates use here.
    pessoa = entry("Fulano de Tal", 365, "2.16.76.1.3.1", new DEROctetString(PF_DADOS.getBytes()));
    empresa = entry("Empresa", 365, "2.16.76.1.3.3", new DEROctetString("11222333000181".getBytes()), "2.16.76.1.3.4", new DEROctetString(RESPONSAVEL_DADOS.getBytes()));
    KeyStore store = KeyStore.getInstance("PKCS12");
    // Loading with null stream and password creates an empty store to fill.
    store.load(null, null);
    // Must match -Dstubs.keystore.password in host(); the stub also reads keys with this password.
    PasswordProtection password = new PasswordProtection("1234".toCharArray());
    store.setEntry("Fulano de Tal:AC Teste", pessoa, password);
    store.setEntry("Empresa", empresa, password);
    // No otherNames means no subjectAlternativeName, and daysLeft -1 below puts notAfter a day in
    // the past; listsAndFindsIcpBrasilCertificates expects only 2 of these 4 entries listed.
    store.setEntry("Outro", entry("Outro", 365), password);
    store.setEntry("Vencido", entry("Vencido", -1, "2.16.76.1.3.1", new DEROctetString(PF_DADOS.getBytes())), password);
    try (OutputStream out = Files.newOutputStream(folder.resolve("store.p12"))) {
      store.store(out, password.getPassword());
    }
  }

  // Starts the host as the browser does, sends the messages, closes its stdin and reads the replies; it must exit 0
  static List<JSONObject> host(String osName, String... messages) throws Exception {
    // Same classpath as the tests. The java.security file, resolved from the working directory,
    // registers the stub provider. The os.name override picks which system the host sees.
    // Inherited stderr shows the host's errors and cannot fill a pipe.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.security.properties=stubs/java.security", "-Dos.name=" + osName, "-Dstubs.keystore=" + folder.resolve("store.p12"),
        "-Dstubs.keystore.password=1234", FEPWebHostExtension.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try (OutputStream in = process.getOutputStream()) {
      for (String message : messages) {
        // The prefix counts chars while the bytes use the default charset; the two agree only for
        // single-byte text, so messages here stay ASCII.
        in.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.length()).array());
        in.write(message.getBytes());
      }
    }
    List<JSONObject> replies = new ArrayList<>();
    try {
      while (true) {
        replies.add(new JSONObject(Utils.readMessage(process.getInputStream())));
      }
    } catch (InterruptedIOException end) {
      assertEquals(0, process.waitFor());
    }
    return replies;
  }

  static String sign(PrivateKeyEntry entry, byte[] content, String options) {
    // options is pasted raw before the closing brace, so it must be empty or start with a comma,
    // e.g. ",\"id_operation\":\"42\"".
    return "{\"operation\":\"sign\",\"serial\":\"" + serial(entry) + "\",\"contentBase64\":\"" + Base64.encodeBase64String(content) + "\"" + options + "}";
  }

  static String serial(PrivateKeyEntry entry) {
    // Decimal form of the serial number, as the requests and replies carry it.
    return ((X509Certificate) entry.getCertificate()).getSerialNumber().toString();
  }

  static boolean verifies(String algorithm, Certificate cert, String signedContent) throws Exception {
    Signature signature = Signature.getInstance(algorithm);
    signature.initVerify(cert);
    signature.update(CONTENT);
    return signature.verify(Base64.decodeBase64(signedContent));
  }

  @Test
  void answersVersionAndRefusesUnknownOperations() throws Exception {
    List<JSONObject> replies = host("Linux", "{\"operation\":\"version\"}", "{\"operation\":\"desconhecida\"}");
    // The whole reply list is compared as text, so key order and values must match exactly.
    assertEquals("[{\"success\":true,\"version\":\"1.3.5\"}, {\"success\":false,\"message\":\"invalido\"}]", replies.toString());
  }

  @Test
  void listsAndFindsIcpBrasilCertificates() throws Exception {
    // Three requests in one host run; 98765432100 is the responsible person's CPF inside empresa's
    // certificate, not a holder CPF.
    List<JSONObject> replies = host("Windows 10", "{\"operation\":\"listcerts\"}",
        "{\"operation\":\"getCertBySerial\",\"serial\":\"" + serial(pessoa) + "\"}", "{\"operation\":\"getCertByCPF\",\"cpf\":\"98765432100\"}");
    JSONArray list = replies.get(0).getJSONArray("certificates");
    assertEquals(2, list.length());
    // List order is not fixed, so the pessoa entry is whichever one is not EMPRESA.
    JSONObject listed = list.getJSONObject(list.getJSONObject(0).getString("alias").equals("EMPRESA") ? 1 : 0);
    // expires is copied from the reply, so only the other fields are checked; similar ignores key
    // order.
    assertTrue(new JSONObject().put("alias", "FULANO DE TAL").put("issuer", "AC Teste").put("cpf", "12345678909").put("serial", serial(pessoa))
        .put("certBase64", Base64.encodeBase64String(pessoa.getCertificate().getEncoded())).put("expires", listed.get("expires")).similar(listed));
    // Lookup by serial must return exactly the entry listcerts gave for pessoa.
    assertTrue(replies.get(1).getJSONArray("certificates").similar(new JSONArray().put(listed)));
    assertEquals(serial(empresa), replies.get(2).getJSONArray("certificates").getJSONObject(0).getString("serial"));
    assertEquals(1, replies.get(2).getJSONArray("certificates").length());
  }

  @Test
  void signsWithThePersonsKeyOnWindows() throws Exception {
    // The onlyEncrypt request sends this SHA-512 hash instead of the content.
    byte[] hash = MessageDigest.getInstance("SHA-512").digest(CONTENT);
    // Five requests: default algorithm with an id_operation to echo, an explicit SHA512WithRSA,
    // onlyEncrypt over the precomputed hash, an unknown serial, and a 300-byte onlyEncrypt input.
    List<JSONObject> replies = host("Windows 10", sign(pessoa, CONTENT, ",\"id_operation\":\"42\""), sign(pessoa, CONTENT, ",\"cryptAlg\":\"SHA512WithRSA\""),
        sign(pessoa, hash, ",\"onlyEncrypt\":\"true\""), "{\"operation\":\"sign\",\"serial\":\"1\",\"contentBase64\":\"\"}",
        sign(pessoa, new byte[300], ",\"onlyEncrypt\":\"true\""));
    // Without cryptAlg the signature verifies as SHA256WithRSA.
    assertTrue(verifies("SHA256WithRSA", pessoa.getCertificate(), replies.get(0).getString("signedContent")));
    assertEquals("42", replies.get(0).getString("id_operation"));
    assertTrue(verifies("SHA512WithRSA", pessoa.getCertificate(), replies.get(1).getString("signedContent")));
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    // Decrypting with the public key undoes the private-key PKCS#1 operation and recovers the
    // padded block's payload.
    cipher.init(Cipher.DECRYPT_MODE, pessoa.getCertificate());
    // The payload must be the fixed header spelled out here followed by the sent hash, so
    // onlyEncrypt signs the hash as given without hashing it again.
    assertEquals("3051300d060960864801650304020305000440" + Hex.encodeHexString(hash),
        Hex.encodeHexString(cipher.doFinal(Base64.decodeBase64(replies.get(2).getString("signedContent")))));
    assertEquals("{\"success\":false,\"message\":\"Serial 1 de certificado inexistente\"}", replies.get(3).toString());
    // 300 bytes exceed the 256-byte block of the 2048-bit keys from TestCertificates, and the
    // expected reply is invalid.
    assertEquals("{\"success\":false,\"message\":\"invalid\"}", replies.get(4).toString());
  }

  // With no token to load, useHardware reads the keychain alone
  @Test
  void signsAndListsWithTheKeychainOnMac() throws Exception {
    List<JSONObject> replies = host("Mac OS X", sign(pessoa, CONTENT, ""), "{\"operation\":\"listcerts\",\"useHardware\":\"true\"}",
        "{\"operation\":\"getCertBySerial\",\"serial\":\"1\",\"useHardware\":\"true\"}", "{\"operation\":\"getCertByCPF\",\"cpf\":\"1\",\"useHardware\":\"true\"}");
    assertTrue(verifies("SHA256WithRSA", pessoa.getCertificate(), replies.get(0).getString("signedContent")));
    // useHardware still lists the two keychain certificates.
    assertEquals(2, replies.get(1).getJSONArray("certificates").length());
    // Serial 1 and CPF 1 match nothing, which yields success with empty lists rather than an
    // error.
    assertEquals("[{\"certificates\":[],\"success\":true}, {\"certificates\":[],\"success\":true}]", replies.subList(2, 4).toString());
  }

  // A SoftHSM2 token, logged in here first with the same module, so that the host's provider asks no PIN
  @Test
  void signsWithTheTokensKeyOnMac(@TempDir Path tokens) throws Exception {
    // SOFTHSM2_CONF must name a writable config file; it is rewritten so tokens land in this
    // test's temp folder.
    Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\n");
    // Creates a token in a free slot with user PIN 1234; softhsm2-util must be on the PATH and
    // exit 0.
    assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "fep", "--pin", "1234", "--so-pin", "5678").inheritIO().start().waitFor());
    // Set in this JVM, where the host instance below runs; the library must exist at this fixed
    // path.
    System.setProperty("pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");
    // A configuration string starting with "--" is read inline rather than as a file name.
    KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure("--name=TestToken\nlibrary=" + System.getProperty("pkcs11.library")));
    token.load(null, "1234".toCharArray());
    PrivateKeyEntry tokenEntry = entry("Token", 365, "2.16.76.1.3.1", new DEROctetString(PF_DADOS.getBytes()));
    // No protection is given since the session is already logged in with the PIN above.
    token.setEntry("token", tokenEntry, null);

    String osName = System.getProperty("os.name");
    // Changed for this JVM only and restored in finally so later tests see the real value.
    System.setProperty("os.name", "Mac OS X");
    try {
      FEPWebHostExtension app = new FEPWebHostExtension();
      app.isHardToken = true;
      // With false as the last argument, the result verifies as SHA256WithRSA over CONTENT, so the
      // content is hashed before signing.
      String signedContent = app.signHash(Base64.encodeBase64String(CONTENT), app.getPrivateKey(serial(tokenEntry), true), false);
      assertTrue(verifies("SHA256WithRSA", tokenEntry.getCertificate(), signedContent));
    } finally {
      System.setProperty("os.name", osName);
    }
  }
}
