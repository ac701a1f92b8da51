/*
 * Holder kind: PESSOA_JURIDICA when a CNPJ entry exists, else PESSOA_FISICA.
 */
package br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil;

public enum TipoPessoa {
  PESSOA_FISICA,
  PESSOA_JURIDICA
}
