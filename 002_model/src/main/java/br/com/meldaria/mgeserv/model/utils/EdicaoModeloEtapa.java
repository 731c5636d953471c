/*
 * Adds no state or behaviour; its type alone sets it apart from EdicaoEtapa.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.math.BigDecimal;

/**
 * Edição de modelo etapa.
 * 
 */
public class EdicaoModeloEtapa extends EdicaoEtapa {

  public EdicaoModeloEtapa(BigDecimal codProjeto, BigDecimal numeroEtapa) {
    super(codProjeto, numeroEtapa);
  }

}
