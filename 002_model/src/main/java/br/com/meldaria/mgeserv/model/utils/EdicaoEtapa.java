/*
 * Carries a project code and a step number, both fixed at construction since there are no setters;
 * being Serializable, it can be stored or sent as one value.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Edição de etapa.
 * 
 */
public class EdicaoEtapa implements Serializable {

  private BigDecimal codProjeto;
  private BigDecimal numeroEtapa;

  public EdicaoEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa) {
    this.codProjeto = codProjeto;
    this.numeroEtapa = numeroEtapa;
  }

  public BigDecimal getCodProjeto() {
    return codProjeto;
  }
  
  public BigDecimal getNumeroEtapa() {
    return numeroEtapa;
  }

}
