/*
 * Declares paired setters and getters for an EntityVO, one String property and four BigDecimal
 * properties, with no behaviour of its own.
 */
package br.com.meldaria.mgeserv.model.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface ApontamentoExecutanteVO extends EntityVO {

    void setCodExecutante(BigDecimal codExecutante);
    BigDecimal getCodExecutante();

    void setNomeExecutante(String nomeExecutante);
    String getNomeExecutante();

    /**
     * BigDecimal lets the hours total carry fractional values exactly.
     */
    void setTotalHoras(BigDecimal totalHoras);
    BigDecimal getTotalHoras();

    void setNumeroContrato(BigDecimal numeroContrato);
    BigDecimal getNumeroContrato();

    void setQtdApontamentos(BigDecimal qtdApontamentos);
    BigDecimal getQtdApontamentos();

}
