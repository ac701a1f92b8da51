/*
 * Checks that CertificadoICPBrasil reads otherName values stored as ASN.1 strings rather than
 * OCTET STRINGs, using a certificate that carries a CNPJ entry.
 */
package br.com.dalnelix.digitalsignatures.extension;

import static br.com.dalnelix.digitalsignatures.extension.TestCertificates.RESPONSAVEL_DADOS;
import static br.com.dalnelix.digitalsignatures.extension.TestCertificates.certificate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil.CertificadoICPBrasil;
import br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil.TipoPessoa;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;

// The values as PrintableString and UTF8String; the host's tests read OCTET STRING values and refuse a certificate without them
class CertificadoICPBrasilTest {

  @Test
  void pessoaJuridicaHasTheResponsiblePersonsCpf() throws Exception {
    CertificadoICPBrasil certificado = CertificadoICPBrasil.getInstance(certificate("Empresa", 30,
        "2.16.76.1.3.3", new DERPrintableString("11222333000181"), "2.16.76.1.3.4", new DERUTF8String(RESPONSAVEL_DADOS)));
    assertEquals(TipoPessoa.PESSOA_JURIDICA, certificado.getTipoPessoa());
    // RESPONSAVEL_DADOS starts with the 8-character date 02021975, so characters 8 to 18 give
    // 98765432100; the CNPJ value 11222333000181 only selects PESSOA_JURIDICA.
    assertEquals("98765432100", certificado.getDadoPessoa().getCpf());
  }
}
