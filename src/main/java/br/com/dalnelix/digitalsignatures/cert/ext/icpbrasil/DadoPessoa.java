package br.com.dalnelix.digitalsignatures.cert.ext.icpbrasil;

//##### A person's data (OID 2.16.76.1.3.1 or 2.16.76.1.3.4): birth date (ddmmaaaa), CPF, NIS, RG and its issuer
public class DadoPessoa {

  private final String cpf;

  public DadoPessoa(String dados) {
    cpf = dados.substring(8, 19);
  }

  public String getCpf() {
    return cpf;
  }
}
