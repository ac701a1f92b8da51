/*
 * Extracts the certificate holder's CPF. getInstance gathers every otherName of the
 * subjectAlternativeName into a map from OID to text. It then picks the holder kind by whether a
 * CNPJ entry exists and hands the matching data string to DadoPessoa, which cuts out the CPF.
 * Instances are immutable and only built through getInstance.
 */
package br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

//##### Holder's data of an ICP-Brasil certificate, read from the otherName entries of its subjectAlternativeName (DOC-ICP-04)
public class CertificadoICPBrasil {

  private static final String OID_PF_DADOS_TITULAR = "2.16.76.1.3.1";
  private static final String OID_PJ_CNPJ = "2.16.76.1.3.3";
  private static final String OID_PJ_DADOS_RESPONSAVEL = "2.16.76.1.3.4";

  private final TipoPessoa tipoPessoa;
  private final DadoPessoa dadoPessoa;

  private CertificadoICPBrasil(TipoPessoa tipoPessoa, DadoPessoa dadoPessoa) {
    this.tipoPessoa = tipoPessoa;
    this.dadoPessoa = dadoPessoa;
  }

  public static CertificadoICPBrasil getInstance(X509Certificate cert) throws CertificateException, IOException {
    Map<String, String> otherNames = new HashMap<>();
    byte[] extension = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
    if (extension != null) {
      // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so its octets must
      // be unwrapped before the GeneralNames can be parsed.
      ASN1Primitive names = ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets());
      for (GeneralName name : GeneralNames.getInstance(names).getNames()) {
        // An otherName is a sequence of an OID and a [0]-tagged value; names of any other kind are
        // skipped.
        if (name.getTagNo() == GeneralName.otherName) {
          ASN1Sequence otherName = ASN1Sequence.getInstance(name.getName());
          ASN1Encodable value = ASN1TaggedObject.getInstance(otherName.getObjectAt(1)).getObject();
          // PrintableString and UTF8String values are read as text; anything else must be an OCTET
          // STRING, whose bytes become ISO-8859-1 characters one per byte. A repeated OID keeps
          // its last value.
          otherNames.put(ASN1ObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId(), value instanceof ASN1String
              ? ((ASN1String) value).getString() : new String(ASN1OctetString.getInstance(value).getOctets(), StandardCharsets.ISO_8859_1));
        }
      }
    }

    // Only the presence of the CNPJ entry counts; its value is never read. Without the extension
    // the map is empty, so the type is PESSOA_FISICA and the check below throws.
    TipoPessoa tipoPessoa = otherNames.containsKey(OID_PJ_CNPJ) ? TipoPessoa.PESSOA_JURIDICA : TipoPessoa.PESSOA_FISICA;
    String dados = otherNames.get(tipoPessoa == TipoPessoa.PESSOA_JURIDICA ? OID_PJ_DADOS_RESPONSAVEL : OID_PF_DADOS_TITULAR);
    // DadoPessoa takes characters 8 to 18, so 19 is the shortest usable length: "01011980"
    // followed by "12345678909" yields CPF 12345678909.
    if (dados == null || dados.length() < 19) {
      throw new CertificateException("no ICP-Brasil CPF/CNPJ data");
    }
    return new CertificadoICPBrasil(tipoPessoa, new DadoPessoa(dados));
  }

  public TipoPessoa getTipoPessoa() {
    return tipoPessoa;
  }

  public DadoPessoa getDadoPessoa() {
    return dadoPessoa;
  }
}
