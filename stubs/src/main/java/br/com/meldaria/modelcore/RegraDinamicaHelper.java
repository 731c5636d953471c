// Stand-in for the ERP platform's dynamic-rule engine per operation type (TOP); this stand-in has no rules configured.
package br.com.meldaria.modelcore;

import java.math.BigDecimal;

/**
 * Runs the dynamic rules configured for an operation type on a saved header or item. The stand-in
 * platform has no rule configuration, so there is never a rule to run: executing leaves the record as saved.
 */
public class RegraDinamicaHelper {

    /** Origin: portals and services (not the invoicing screen). */
    public static final String PORTAIS = "PORTAIS";

    /** Event: a header was saved. */
    public static final String SALVAR_CABECALHO = "SALVAR_CABECALHO";

    /** Event: an item was saved. */
    public static final String SALVAR_ITEM = "SALVAR_ITEM";

    private final String tabela;

    private final String origem;

    private final String evento;

    private BigDecimal pk1;

    private BigDecimal pk2;

    public RegraDinamicaHelper(String tabela, String origem, String evento) {
        this.tabela = tabela;
        this.origem = origem;
        this.evento = evento;
    }

    public void setPk1(BigDecimal pk1) {
        this.pk1 = pk1;
    }

    public void setPk2(BigDecimal pk2) {
        this.pk2 = pk2;
    }

    /**
     * Runs the rules of the operation type for the record (table, keys) and event. With no rules
     * configured there is nothing to run; a missing key is refused.
     */
    public void executarRegrasDaTop(BigDecimal codTipOper, BigDecimal valor) throws Exception {
        if (pk1 == null) {
            throw new IllegalStateException("Regras dinâmicas de " + tabela + " (" + origem + "/" + evento
                    + "): chave do registro não informada.");
        }
    }
}
