/*
 * Builds certificates for the tests: entry() makes a fresh RSA key pair and a certificate signed
 * with that same key. Its optional OID and value pairs become otherName entries of the
 * subjectAlternativeName. The two data strings follow the layout DadoPessoa cuts.
 */
package br.com.dalnelix.digitalsignatures.extension;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

//##### Test certificates issued by "AC Teste", each with a key pair of its own
class TestCertificates {

  /**
   * Fields of 8, 11, 11, 15 and 6 characters, so the CPF sits at characters 8 to 18, where
   * DadoPessoa reads it.
   */
  static final String PF_DADOS = "01011980" + "12345678909" + "00000000000" + "000000000000000" + "SSPSP ";
  static final String RESPONSAVEL_DADOS = "02021975" + "98765432100" + "00000000000" + "000000000000000" + "SSPRJ ";

  // otherNames: OID and value pairs for the subjectAlternativeName; none leaves the extension out
  static PrivateKeyEntry entry(String name, long daysLeft, Object... otherNames) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    // Multiplying as long keeps large day counts from overflowing; -1 gives a certificate that
    // expired a day ago.
    Date notAfter = new Date(System.currentTimeMillis() + daysLeft * 86400000L);
    // The issuer name is fixed, yet each certificate is signed with its own key below. The serial
    // is a random non-negative 64-bit number, and notBefore is 400 days before notAfter.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=AC Teste, O=ICP-Brasil"),
        new BigInteger(64, new SecureRandom()), new Date(notAfter.getTime() - 400 * 86400000L), notAfter, new X500Name("CN=" + name), keyPair.getPublic());
    ASN1EncodableVector names = new ASN1EncodableVector();
    // Pairs are read two at a time, so an odd count fails with an index out of range. Each value
    // is wrapped in an explicit [0] tag, the form CertificadoICPBrasil unwraps.
    for (int i = 0; i < otherNames.length; i += 2) {
      names.add(new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
          new ASN1ObjectIdentifier((String) otherNames[i]), new DERTaggedObject(true, 0, (ASN1Encodable) otherNames[i + 1])})));
    }
    // With no pairs the extension is left out, as for the "Outro" entry.
    if (otherNames.length > 0) {
      builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(names)));
    }
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256WithRSA").build(keyPair.getPrivate())));
    // The chain holds only this certificate.
    return new PrivateKeyEntry(keyPair.getPrivate(), new X509Certificate[] {cert});
  }

  static X509Certificate certificate(String name, long daysLeft, Object... otherNames) throws Exception {
    return (X509Certificate) entry(name, daysLeft, otherNames).getCertificate();
  }
}
