// Stand-in for the ERP platform's renegotiation data (titles renegotiated and the titles that replace them).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A renegotiation: the original titles (with their interest and fine), the titles that replace them
 * and the options of the operation.
 */
public class DadosRenegociacao {

	/**
	 * An original title with the interest and fine charged on it.
	 */
	public static class Financeiro {

		private final BigDecimal nuFin;
		private final BigDecimal vlrJuro;
		private final BigDecimal vlrMulta;

		public Financeiro(BigDecimal nuFin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
			this.nuFin = nuFin;
			this.vlrJuro = vlrJuro;
			this.vlrMulta = vlrMulta;
		}
	}

	private BigDecimal nureneg;
	private int descontoMultasJuros;
	private boolean manterNossoNumero;
	private boolean renegContatoDif;
	private boolean atualizaMetas;
	private boolean copiarRateio;
	private final Collection<Financeiro> titulosOriginais = new ArrayList<Financeiro>();
	private final Collection<DynamicVO> titulosParcelados = new ArrayList<DynamicVO>();

	public BigDecimal getNureneg() {
		return nureneg;
	}

	public void setNureneg(BigDecimal nureneg) {
		this.nureneg = nureneg;
	}

	public void setDescontoMultasJuros(int descontoMultasJuros) {
		this.descontoMultasJuros = descontoMultasJuros;
	}

	public void setManterNossoNumero(boolean manterNossoNumero) {
		this.manterNossoNumero = manterNossoNumero;
	}

	public void setRenegContatoDif(boolean renegContatoDif) {
		this.renegContatoDif = renegContatoDif;
	}

	public void setAtualizaMetas(boolean atualizaMetas) {
		this.atualizaMetas = atualizaMetas;
	}

	public void setCopiarRateio(boolean copiarRateio) {
		this.copiarRateio = copiarRateio;
	}

	public void addTitOriginal(Financeiro financeiro) {
		titulosOriginais.add(financeiro);
	}

	public void addTitParcelado(DynamicVO tituloVO) {
		titulosParcelados.add(tituloVO);
	}
}
