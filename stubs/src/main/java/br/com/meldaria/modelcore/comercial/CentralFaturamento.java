// Stand-in for the ERP platform's billing centre (turns orders into invoice notes, TGFCAB/TGFITE/TGFVAR).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Bills orders: each invoice is a new note (entity CabecalhoNota) copied from the first order, with
 * the billing operation type, holding the orders' pending quantities (QTDNEG - QTDENTREGUE of the
 * items with PENDENTE "S"). Every billed item is linked to its order item (entity
 * CompraVendavariosPedido, TGFVAR), the order item gets the quantity delivered and stops being
 * pending, and an order with nothing left pending stops being pending. The invoice gets VLRNOTA from
 * its items, its financial titles when a due date is configured, and is confirmed when asked.
 */
public class CentralFaturamento {

	/**
	 * How to bill.
	 */
	public static class ConfiguracaoFaturamento {

		private Timestamp dtEntSai;
		private Timestamp dtFaturamento;
		private Timestamp dtVencimentoFinanceiro;
		private boolean usaTopDestino;
		private BigDecimal codTipOper;
		private BigDecimal codParcDestino;
		private BigDecimal codTipVendaNovo;
		private boolean umaNotaPorPedido;
		private boolean umaNota;
		private boolean faturandoServico;
		private boolean confirmarNota;
		private String tipMov;
		private String tipMovDest;
		private String serie;

		public Timestamp getDtEntSai() {
			return dtEntSai;
		}

		public void setDtEntSai(Timestamp dtEntSai) {
			this.dtEntSai = dtEntSai;
		}

		public Timestamp getDtFaturamento() {
			return dtFaturamento;
		}

		public void setDtFaturamento(Timestamp dtFaturamento) {
			this.dtFaturamento = dtFaturamento;
		}

		public Timestamp getDtVencimentoFinanceiro() {
			return dtVencimentoFinanceiro;
		}

		public void setDtVencimentoFinanceiro(Timestamp dtVencimentoFinanceiro) {
			this.dtVencimentoFinanceiro = dtVencimentoFinanceiro;
		}

		public boolean isUsaTopDestino() {
			return usaTopDestino;
		}

		/** Whether the billing operation type is the orders' CODTIPOPERDESTINO instead of codTipOper. */
		public void setUsaTopDestino(boolean usaTopDestino) {
			this.usaTopDestino = usaTopDestino;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public BigDecimal getCodParcDestino() {
			return codParcDestino;
		}

		public void setCodParcDestino(BigDecimal codParcDestino) {
			this.codParcDestino = codParcDestino;
		}

		public BigDecimal getCodTipVendaNovo() {
			return codTipVendaNovo;
		}

		public void setCodTipVendaNovo(BigDecimal codTipVendaNovo) {
			this.codTipVendaNovo = codTipVendaNovo;
		}

		public boolean isUmaNotaPorPedido() {
			return umaNotaPorPedido;
		}

		/** Whether each order gets its own invoice. */
		public void setUmaNotaPorPedido(boolean umaNotaPorPedido) {
			this.umaNotaPorPedido = umaNotaPorPedido;
		}

		public boolean isUmaNota() {
			return umaNota;
		}

		public void setUmaNota(boolean umaNota) {
			this.umaNota = umaNota;
		}

		public void setFaturandoServico(boolean faturandoServico) {
			this.faturandoServico = faturandoServico;
		}

		public boolean isConfirmarNota() {
			return confirmarNota;
		}

		public void setConfirmarNota(boolean confirmarNota) {
			this.confirmarNota = confirmarNota;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public String getTipMovDest() {
			return tipMovDest;
		}

		public void setTipMovDest(String tipMovDest) {
			this.tipMovDest = tipMovDest;
		}

		public String getSerie() {
			return serie;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}
	}

	private final EntityFacade dwfFacade;
	private ConfiguracaoFaturamento configuracaoFaturamento = new ConfiguracaoFaturamento();
	private final Set<BigDecimal> notasOrigem = new LinkedHashSet<BigDecimal>();

	public CentralFaturamento() {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	public ConfiguracaoFaturamento getConfiguracaoFaturamento() {
		return configuracaoFaturamento;
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento configuracaoFaturamento) {
		this.configuracaoFaturamento = configuracaoFaturamento;
	}

	/**
	 * Registers an order to bill.
	 *
	 * @throws Exception when the note does not exist.
	 */
	public void abreCabecalhoNotaOrigem(BigDecimal nuNota, boolean bloquear) throws Exception {
		if (AcessoBanco.valor("SELECT 1 FROM TGFCAB WHERE NUNOTA = ?", nuNota) == null) {
			throw new Exception("Nota " + nuNota + " não encontrada para faturamento.");
		}
		notasOrigem.add(nuNota);
	}

	/**
	 * @return whether orders of the operation type are billed to the partner's headquarters: no such
	 *         option exists here, so false.
	 */
	public boolean isTopPedidoParceiroMatriz(BigDecimal codTipOper) {
		return false;
	}

	/**
	 * Bills one order.
	 *
	 * @return the invoice generated (empty when the order had nothing pending).
	 */
	public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		return fatura2(Collections.singletonList(nuNota), nuNota, jdbc);
	}

	/**
	 * Bills the orders (together with those registered through abreCabecalhoNotaOrigem), copying the
	 * header of nuNotaBase; one invoice per order when so configured.
	 *
	 * @return the invoices generated.
	 */
	public Set<BigDecimal> fatura2(Collection<BigDecimal> notas, BigDecimal nuNotaBase, JdbcWrapper jdbc) throws Exception {
		Set<BigDecimal> origens = new LinkedHashSet<BigDecimal>(notasOrigem);
		origens.addAll(notas);
		Set<BigDecimal> faturas = new LinkedHashSet<BigDecimal>();
		if (configuracaoFaturamento.isUmaNotaPorPedido() && !configuracaoFaturamento.isUmaNota()) {
			for (BigDecimal origem : origens) {
				BigDecimal fatura = faturar(Collections.singletonList(origem), origem);
				if (fatura != null) {
					faturas.add(fatura);
				}
			}
		} else {
			BigDecimal fatura = faturar(new ArrayList<BigDecimal>(origens), nuNotaBase);
			if (fatura != null) {
				faturas.add(fatura);
			}
		}
		notasOrigem.clear();
		return faturas;
	}

	private BigDecimal faturar(List<BigDecimal> origens, BigDecimal nuNotaBase) throws Exception {
		List<DynamicVO> pendentes = new ArrayList<DynamicVO>();
		for (BigDecimal origem : origens) {
			Collection<?> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S'", new Object[] { origem }));
			for (Object item : itens) {
				DynamicVO itemVO = (DynamicVO) item;
				if (itemVO.asBigDecimalOrZero("QTDNEG").subtract(itemVO.asBigDecimalOrZero("QTDENTREGUE")).signum() > 0) {
					pendentes.add(itemVO);
				}
			}
		}
		if (pendentes.isEmpty()) {
			return null;
		}

		DynamicVO baseVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaBase });
		BigDecimal codTipOper = configuracaoFaturamento.getCodTipOper();
		if (configuracaoFaturamento.isUsaTopDestino() || codTipOper == null) {
			DynamicVO topBaseVO = ComercialUtils.getTipoOperacao(baseVO.asBigDecimal("CODTIPOPER"));
			BigDecimal destino = topBaseVO == null ? null : topBaseVO.asBigDecimal("CODTIPOPERDESTINO");
			if (destino != null && destino.signum() != 0) {
				codTipOper = destino;
			}
		}
		DynamicVO topVO = ComercialUtils.getTipoOperacao(codTipOper);
		if (topVO == null) {
			throw new Exception("Tipo de operação de faturamento não configurado para a nota " + nuNotaBase + ".");
		}

		Set<String> colsCab = AcessoBanco.colunasEntidade("CabecalhoNota");
		Set<String> colsIte = AcessoBanco.colunasEntidade("ItemNota");
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		BigDecimal nuFatura = AcessoBanco.proximoCodigo("TGFCAB", "NUNOTA");
		DynamicVO faturaVO = (DynamicVO) baseVO.buildClone();
		faturaVO.setPrimaryKey(null);
		faturaVO.setProperty("NUNOTA", nuFatura);
		AcessoBanco.define(colsCab, faturaVO, "NUMNOTA", BigDecimal.ZERO);
		faturaVO.setProperty("CODTIPOPER", codTipOper);
		AcessoBanco.define(colsCab, faturaVO, "DHTIPOPER", topVO.asTimestamp("DHALTER"));
		String tipMov = configuracaoFaturamento.getTipMovDest() != null ? configuracaoFaturamento.getTipMovDest() : topVO.asString("TIPMOV");
		faturaVO.setProperty("TIPMOV", tipMov);
		faturaVO.setProperty("DTNEG", configuracaoFaturamento.getDtFaturamento() != null ? configuracaoFaturamento.getDtFaturamento() : agora);
		AcessoBanco.define(colsCab, faturaVO, "DTENTSAI", configuracaoFaturamento.getDtEntSai());
		AcessoBanco.define(colsCab, faturaVO, "DTMOV", agora);
		AcessoBanco.define(colsCab, faturaVO, "DTFATUR", null);
		faturaVO.setProperty("STATUSNOTA", "A");
		AcessoBanco.define(colsCab, faturaVO, "PENDENTE", "N");
		faturaVO.setProperty("VLRNOTA", BigDecimal.ZERO);
		if (configuracaoFaturamento.getCodParcDestino() != null && configuracaoFaturamento.getCodParcDestino().signum() != 0) {
			faturaVO.setProperty("CODPARC", configuracaoFaturamento.getCodParcDestino());
		}
		if (configuracaoFaturamento.getSerie() != null) {
			AcessoBanco.define(colsCab, faturaVO, "SERIENOTA", configuracaoFaturamento.getSerie());
		}
		if (configuracaoFaturamento.getCodTipVendaNovo() != null) {
			AcessoBanco.define(colsCab, faturaVO, "CODTIPVENDA", configuracaoFaturamento.getCodTipVendaNovo());
			AcessoBanco.define(colsCab, faturaVO, "DHTIPVENDA", null);
		}
		PersistentLocalEntity faturaEntity = dwfFacade.createEntity("CabecalhoNota", (EntityVO) faturaVO);

		BigDecimal total = BigDecimal.ZERO;
		int sequencia = 0;
		for (DynamicVO origemVO : pendentes) {
			BigDecimal qtd = origemVO.asBigDecimalOrZero("QTDNEG").subtract(origemVO.asBigDecimalOrZero("QTDENTREGUE"));
			BigDecimal vlrTot = origemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtd);
			DynamicVO itemVO = (DynamicVO) origemVO.buildClone();
			itemVO.setPrimaryKey(null);
			itemVO.setProperty("NUNOTA", nuFatura);
			itemVO.setProperty("SEQUENCIA", BigDecimal.valueOf(++sequencia));
			itemVO.setProperty("QTDNEG", qtd);
			AcessoBanco.define(colsIte, itemVO, "QTDENTREGUE", BigDecimal.ZERO);
			itemVO.setProperty("VLRTOT", vlrTot);
			AcessoBanco.define(colsIte, itemVO, "PENDENTE", "N");
			dwfFacade.createEntity("ItemNota", (EntityVO) itemVO);
			total = total.add(vlrTot).subtract(origemVO.asBigDecimalOrZero("VLRDESC"));

			DynamicVO varVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
			varVO.setProperty("NUNOTAORIG", origemVO.asBigDecimal("NUNOTA"));
			varVO.setProperty("SEQUENCIAORIG", origemVO.asBigDecimal("SEQUENCIA"));
			varVO.setProperty("NUNOTA", nuFatura);
			varVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
			varVO.setProperty("QTDATENDIDA", qtd);
			dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);

			PersistentLocalEntity origemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { origemVO.asBigDecimal("NUNOTA"), origemVO.asBigDecimal("SEQUENCIA") });
			DynamicVO origemAtualVO = (DynamicVO) origemEntity.getValueObject();
			AcessoBanco.define(colsIte, origemAtualVO, "QTDENTREGUE", origemVO.asBigDecimalOrZero("QTDNEG"));
			AcessoBanco.define(colsIte, origemAtualVO, "PENDENTE", "N");
			origemEntity.setValueObject((EntityVO) origemAtualVO);
		}

		for (BigDecimal origem : origensDe(pendentes)) {
			if (colsCab.contains("PENDENTE") && AcessoBanco.valor("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND PENDENTE = 'S'", origem) == null) {
				PersistentLocalEntity cabOrigem = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { origem });
				DynamicVO cabOrigemVO = (DynamicVO) cabOrigem.getValueObject();
				AcessoBanco.define(colsCab, cabOrigemVO, "PENDENTE", "N");
				cabOrigem.setValueObject((EntityVO) cabOrigemVO);
			}
		}

		faturaVO = (DynamicVO) faturaEntity.getValueObject();
		faturaVO.setProperty("VLRNOTA", total);
		faturaEntity.setValueObject((EntityVO) faturaVO);

		if (configuracaoFaturamento.getDtVencimentoFinanceiro() != null) {
			CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(nuFatura);
			centralFinanceiro.gerarFinanceiroComPPG(configuracaoFaturamento.getDtVencimentoFinanceiro(), "N", 1);
		}
		if (configuracaoFaturamento.isConfirmarNota()) {
			ConfirmacaoNotaHelper.confirmarNota(nuFatura, null);
		}
		return nuFatura;
	}

	private static Set<BigDecimal> origensDe(List<DynamicVO> itens) throws Exception {
		Set<BigDecimal> origens = new LinkedHashSet<BigDecimal>();
		for (DynamicVO itemVO : itens) {
			origens.add(itemVO.asBigDecimal("NUNOTA"));
		}
		return origens;
	}
}
