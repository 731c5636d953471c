// Stand-in for the ERP platform's pro-rata contract billing (refuses: pro-rata billing is not available here).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Pro-rata billing of contracts: values proportional to the days of each item within the billing
 * period, grouped into invoices. The pro-rata rules of the billing module are not available in
 * this installation, so every pro-rata computation is refused with a clear message.
 */
public class FaturamentoProRataHelpper {

	private static final String RECUSA = "Faturamento pró-rata não está disponível nesta instalação: desative o faturamento pró-rata do contrato ";

	/**
	 * A billing period.
	 */
	public static class Intervalo {

		public final Timestamp dtIni;
		public final Timestamp dtFim;

		public Intervalo(Timestamp dtIni, Timestamp dtFim) {
			this.dtIni = dtIni;
			this.dtFim = dtFim;
		}
	}

	/**
	 * The pro-rata value of a contract item, with the note explaining it.
	 */
	public static class ItemProRata {

		public BigDecimal valor = BigDecimal.ZERO;
		public StringBuilder obs = new StringBuilder();
	}

	/**
	 * A contract item to bill within a group.
	 */
	public static class ItemFatura {

		public BigDecimal numContrato;
		public DynamicVO contratoVO;
		public BigDecimal codProd;
	}

	/**
	 * The contracts billed together in one invoice.
	 */
	public static class AgrupamentoFatura {

		public BigDecimal codParc;
		public BigDecimal codEmp;
		public BigDecimal codTipOper;
		public String serie;
		private final Collection<DynamicVO> contratos = new ArrayList<DynamicVO>();
		private final Collection<ItemFatura> itens = new ArrayList<ItemFatura>();

		public Collection<DynamicVO> getContratos() {
			return contratos;
		}

		public Collection<ItemFatura> getItens() {
			return itens;
		}
	}

	private final JdbcWrapper jdbcWrapper;
	private boolean simulacaoPreco;

	public FaturamentoProRataHelpper(JdbcWrapper jdbcWrapper) {
		this.jdbcWrapper = jdbcWrapper;
	}

	public void setSimulacaoPreco(boolean simulacaoPreco) {
		this.simulacaoPreco = simulacaoPreco;
	}

	/**
	 * @throws Exception always: pro-rata billing periods are not available here.
	 */
	public static Intervalo getReferenciaProximoFaturamento(Timestamp dtRef, String tipo, String tipPag) throws Exception {
		throw new Exception(RECUSA + "(período de referência de " + dtRef + ").");
	}

	/**
	 * @throws Exception always: pro-rata billing is not available here.
	 */
	public BigDecimal calcularTotalProRata(BigDecimal numContrato, Timestamp dtIni, Timestamp dtFim) throws Exception {
		throw new Exception(RECUSA + numContrato + ".");
	}

	/**
	 * @throws Exception always: pro-rata billing is not available here.
	 */
	public ItemProRata calcularValorProRataItem(BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni, Timestamp dtFim) throws Exception {
		throw new Exception(RECUSA + numContrato + ".");
	}

	/**
	 * @throws Exception when there are contracts to group: pro-rata billing is not available here.
	 */
	public Collection<AgrupamentoFatura> buildAgrupamentoFaturas(Collection<DynamicVO> contratos, Timestamp dtRef) throws Exception {
		if (contratos != null && !contratos.isEmpty()) {
			throw new Exception(RECUSA + "(" + contratos.size() + " contrato(s)).");
		}
		return new ArrayList<AgrupamentoFatura>();
	}

	/**
	 * @throws Exception always: pro-rata billing is not available here.
	 */
	public void incorporarPendenciasNaNota(EntityFacade dwfFacade, BigDecimal numContrato, Collection<BigDecimal> notas) throws Exception {
		throw new Exception(RECUSA + numContrato + ".");
	}

	/** Frees the helper's resources; nothing to do for null. */
	public static void releaseResources(FaturamentoProRataHelpper helper) {
	}
}
