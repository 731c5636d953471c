// Stand-in for the ERP platform's approval (alçada) request for an operation.
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

/**
 * A request for approval of an operation: the record it is about (key and table), the event, the
 * values involved and who asked. It stays pending until somebody with authority releases it.
 */
public class LiberacaoSolicitada {

	private final BigDecimal nuChave;
	private final String tabela;
	private final int evento;
	private final BigDecimal vlrAtual;
	private final String observacao;
	private final BigDecimal vlrLimite;
	private final BigDecimal vlrLiberado;
	private final BigDecimal sequencia;
	private final BigDecimal codUsuLiberador;
	private final BigDecimal codUsuSolicitante;
	private BigDecimal codCenCus;
	private BigDecimal codTipOper;
	private boolean pendente;

	public LiberacaoSolicitada(BigDecimal nuChave, String tabela, int evento, BigDecimal vlrAtual, String observacao, BigDecimal vlrLimite,
			BigDecimal vlrLiberado, BigDecimal sequencia, BigDecimal codUsuLiberador, BigDecimal codUsuSolicitante) {
		this.nuChave = nuChave;
		this.tabela = tabela;
		this.evento = evento;
		this.vlrAtual = vlrAtual;
		this.observacao = observacao;
		this.vlrLimite = vlrLimite;
		this.vlrLiberado = vlrLiberado;
		this.sequencia = sequencia;
		this.codUsuLiberador = codUsuLiberador;
		this.codUsuSolicitante = codUsuSolicitante;
	}

	public BigDecimal getNuChave() {
		return nuChave;
	}

	public String getTabela() {
		return tabela;
	}

	public int getEvento() {
		return evento;
	}

	public BigDecimal getVlrAtual() {
		return vlrAtual;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}

	public void setCodTipOper(BigDecimal codTipOper) {
		this.codTipOper = codTipOper;
	}

	public boolean isPendente() {
		return pendente;
	}

	public void setPendente(boolean pendente) {
		this.pendente = pendente;
	}
}
