package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Builds the items of invoices generated from service contracts, including pro rata, partial and
 * agreement-based billing, and splits a note when its items differ in CNAE, service list code or
 * municipal tax code.
 */
public class FaturamentoContratosServicosHelper {
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelper;
	private boolean fatParcial;
	private boolean paramBilFaixa;
	private boolean paramContSoft;
	private boolean paramMetodo;
	private int diasFatParcial;
	private boolean paramGrupoFaturamentoContrato;

	/**
	 * Result of calcularProRata: the item total plus counts of entries complete, installed and
	 * uninstalled in the period, used to write the item observation.
	 */
	public static final class DadosProRata {
		private double vlrTotal;
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;

		public DadosProRata() {
			this.contDesinstal = 0;
			this.vlrTotal = 0;
		}

		public int getContCompleto() {
			return contCompleto;
		}

		public int getContDesinstal() {
			return contDesinstal;
		}

		public int getContInstal() {
			return contInstal;
		}

		public double getVlrTotal() {
			return vlrTotal;
		}
	}

	/**
	 * Returns every note number the items ended up on: always nuNota first, then one extra header
	 * per CNAE/CODLST/CODTRIBMUNISS group after the first.
	 */
	private List<BigDecimal> gravaIte(BigDecimal nuNota, BigDecimal nroCont, BigDecimal numContratoFaturamento,
									  NativeSql queFatCon, NativeSql queObsMetodo, BigDecimal valor,
									  BigDecimal valorOriginal, BigDecimal codServRelacionadoNatISS, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO faturamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { numContratoFaturamento });
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
				new Object[] { nroCont });
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		List<DynamicVO> itensNotaList = new ArrayList<>();
		List<BigDecimal> nuNotaList = new ArrayList<>();
		nuNotaList.add(nuNota);
		// Adds one item for the related ISS service with zero values; only the first row of
		// queFatCon is read, to take its user count as the quantity.
		if (!cfg.convenio && paramContSoft) {
			DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaIte(iteVO);
			iteVO.setProperty("NUNOTA", nuNota);
			iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
			iteVO.setProperty("CODPROD", codServRelacionadoNatISS);

			// Atualizar o campo QTDNEG com o total de usuários no item
			ResultSet queFatConRset = queFatCon.executeQuery();
			if (queFatConRset.next()) {
				this.setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));
			}

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codServRelacionadoNatISS });
			iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
			iteVO.setProperty("VLRUNIT", BigDecimal.ZERO);
			iteVO.setProperty("VLRTOT", BigDecimal.ZERO);
			iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
			itensNotaList.add(iteVO);
		}
		// Scales each item by the ratio of the billed value to the original. For example, valor
		// 150 and valorOriginal 100 give 1.5. The ratio stays 1 when they are equal or the
		// original is zero, which avoids dividing by zero.
		double indice = 1;
		if (valor.doubleValue() != valorOriginal.doubleValue() && valorOriginal.doubleValue() != 0) {
			indice = valor.doubleValue() / valorOriginal.doubleValue();
		}
		// Runs the query again so the loop starts from the first row, independent of the read
		// above.
		ResultSet queFatConRset = queFatCon.executeQuery();
		double vlrDesc = 0;
		NativeSql queTCSSD = null;
		if (paramBilFaixa) {
			queTCSSD = new NativeSql(jdbcWrapper);
			queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			queTCSSD.setReuseStatements(true);
		}

		FaturamentoProRataHelpper proRataHelpper = null;
		boolean isFaturamentoProRata = contratoVO.asBoolean("FATURPRORATA");
		if (isFaturamentoProRata) {
			proRataHelpper = new FaturamentoProRataHelpper(jdbcWrapper);
		}

		try {
			while (queFatConRset.next()) {
				// The discount is per row and must not carry over to the next product.
				vlrDesc = 0;
				if (paramBilFaixa) {
					queTCSSD.setNamedParameter("NUMCONTRATO", faturamentoVO.asBigDecimal("NUMCONTRATO"));
					queTCSSD.setNamedParameter("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
					queTCSSD.setNamedParameter("DTREF", cfg.dtIni);
					ResultSet rset = queTCSSD.executeQuery();
					// With no range row or a rejected one, the item is billed without discount. A
					// row that is not released skips the product entirely, so no item is created.
					// Otherwise the released value is subtracted.
					boolean isEmpty = !rset.next();
					if (isEmpty || "S".equals(rset.getString("REPROVADO"))) {
						vlrDesc = 0;
					} else if (isEmpty || !"S".equals(rset.getString("LIBERADO"))) {
						continue;
					} else {
						vlrDesc = rset.getDouble("VLRLIBERADO");
					}
				}

				DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
				inicializaIte(iteVO);
				iteVO.setProperty("NUNOTA", nuNota);
				iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
				iteVO.setProperty("CODPROD", queFatConRset.getBigDecimal("CODPROD"));
				this.setQtdNegByParams(iteVO, queFatConRset.getBigDecimal("NUMUSUARIOS"));

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { iteVO.asBigDecimal("CODPROD") });
				double vlrItem = 0;
				iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
				// A zero contract value yields a zero item before any pro rata or partial rule
				// runs.
				if (queFatConRset.getDouble("VALOR") == 0) {
					vlrItem = 0;
				} else if (cfg.proRata) {
					DadosProRata dadosProRota = this.calcularProRata(faturamentoVO.asBigDecimal("NUMCONTRATO"),
							iteVO.asBigDecimal("CODPROD"));
					vlrItem = dadosProRota.vlrTotal;

					StringBuffer obs = new StringBuffer();
					if (dadosProRota.contCompleto != 0) {
						obs.append("Instalados até o período anterior: ").append(dadosProRota.contCompleto);
					}
					if (dadosProRota.contInstal != 0) {
						if (obs.length() > 0) {
							obs.append("\n");
						}
						obs.append("Instalados no período: ").append(dadosProRota.contInstal);
					}
					if (dadosProRota.contDesinstal != 0) {
						if (obs.length() > 0) {
							obs.append("\n");
						}
						obs.append("Desinstalados no período: ").append(dadosProRota.contDesinstal);
					}
					if (obs.length() != 0) {
						StringUtils.replaceAccentuatedChars(obs);
						iteVO.setProperty("OBSERVACAO", obs.toString());
					}
				} else if (isFaturamentoProRata) {
					FaturamentoProRataHelpper.Intervalo intervalo = FaturamentoProRataHelpper.getReferenciaProximoFaturamento(cfg.getDtRef(), contratoVO.asString("TIPO"),
							contratoVO.asString("TIPPAG"));
					FaturamentoProRataHelpper.ItemProRata itemProRata = proRataHelpper.calcularValorProRataItem(
							contratoVO.asBigDecimal("NUMCONTRATO"),
							iteVO.asBigDecimal("CODPROD"),
							intervalo.dtIni,
							intervalo.dtFim);
					// A non-positive pro rata value leaves the item at zero, but the observation
					// is still written.
					if (itemProRata.valor.doubleValue() > 0) {
						vlrItem = itemProRata.valor.doubleValue() - vlrDesc;
					}
					iteVO.setProperty("OBSERVACAO", itemProRata.obs.toString());

					if (this.paramGrupoFaturamentoContrato) {
						iteVO.setProperty("NUMCONTRATO", nroCont);
					}
				} else if (fatParcial) {
					// Treats the value as a 30-day month. For example, 300 with 10 days gives 300
					// / 30 * 10 = 100.00.
					vlrItem = BigDecimalUtil
							.getRoundedDouble(((queFatConRset.getDouble("VALOR") - vlrDesc) / 30) * diasFatParcial, 2);
				} else {
					vlrItem = (queFatConRset.getDouble("VALOR") - vlrDesc) * indice;
				}
				BigDecimal vlrItemBD = BigDecimal.valueOf(vlrItem);
				iteVO.setProperty("VLRUNIT", vlrItemBD);
				// The total is the quantity times the unit value; a null quantity counts as zero.
				iteVO.setProperty("VLRTOT", iteVO.asBigDecimalOrZero("QTDNEG").multiply(vlrItemBD));
				iteVO.setProperty("VLRCUS", vlrItemBD);

				// Se tiver selecionada a opção agrupar contratos
				if (paramMetodo && cfg.agruparContratos && queObsMetodo != null) {
					queObsMetodo.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
					ResultSet rset = queObsMetodo.executeQuery();
					if (rset.next()) {
						if (StringUtils.getEmptyAsNull(rset.getString("OBSERVACAO")) != null) {
							iteVO.setProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
						}
						// A grouped row with quantity other than 1 takes that quantity, and the
						// unit value becomes the item value split across it. For example, 100 over
						// 3 gives 33.33.
						if (queFatConRset.getInt("QTD") != 1) {
							iteVO.setProperty("QTDNEG",
									BigDecimalUtil.getValueOrZero(queFatConRset.getBigDecimal("QTD")));
							iteVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrItem / queFatConRset.getInt("QTD"), 2));
						}
					}
				} else if (cfg.copiarObsItensContrato) {
					try {
						// findColumn throws SQLException when the query has no OBSERVACAO column.
						// The catch block then reads the observation from the contract's product
						// record, but only when the note carries a contract.
						queFatConRset.findColumn("OBSERVACAO");
						iteVO.setProperty("OBSERVACAO", queFatConRset.getString("OBSERVACAO"));
					} catch (SQLException e) {
						if (cabVO.asInt("NUMCONTRATO") != 0) {
							try {
								DynamicVO produtosServicosContratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoServicoContrato", new Object[] { cabVO.asBigDecimal("NUMCONTRATO"), iteVO.asBigDecimal("CODPROD") });
								if (StringUtils.getEmptyAsNull(produtosServicosContratoVO.asString("OBSERVACAO")) != null) {
									iteVO.setProperty("OBSERVACAO", produtosServicosContratoVO.asString("OBSERVACAO"));
								}
							} catch (FinderException ignored) {}
						}
					}
				}

				// Keeps the cost equal to the final unit value, which may have been divided above.
				iteVO.setProperty("VLRCUS", iteVO.asBigDecimalOrZero("VLRUNIT"));
				itensNotaList.add(iteVO);
			}
		} finally {
			if (queTCSSD != null) {
				NativeSql.releaseResources(queTCSSD);
			}
			FaturamentoProRataHelpper.releaseResources(proRataHelpper);
		}
		if (cfg.convenio) {
			NativeSql queFatContrUsu = new NativeSql(jdbcWrapper);
			queFatContrUsu.loadSql(this.getClass(), "queFatContrUsu.sql");
			queFatContrUsu.setNamedParameter("CODPARC", faturamentoVO.asBigDecimalOrZero("CODPARC"));
			try {
				ResultSet rset = queFatContrUsu.executeQuery();

				// Agreement prices come from the price table in force today, not from the billing
				// reference date.
				Timestamp dtPreco = new Timestamp(TimeUtils.getToday());
				BigDecimal numTab = getNuTab(dtPreco);

				while (rset.next()) {
					BigDecimal preco = BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco2(numTab,
							rset.getBigDecimal("CODPROD"), dtPreco));
					if (this.fatParcial) {
						preco = BigDecimalUtil.getRounded((preco.doubleValue() / 30) * diasFatParcial, 2);
					}
					// Products with no price, or with a price that rounds to zero, produce no
					// item.
					if (preco.doubleValue() != 0) {
						DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
						inicializaIte(iteVO);
						iteVO.setProperty("NUNOTA", nuNota);
						iteVO.setProperty("CODEMP", faturamentoVO.asBigDecimal("CODEMP"));
						iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));

						ResultSet queFatConRset2 = queFatCon.executeQuery();
						if (queFatConRset2.next()) {
							this.setQtdNegByParams(iteVO, queFatConRset2.getBigDecimal("NUMUSUARIOS"));
						}

						DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
								new Object[] { iteVO.asBigDecimal("CODPROD") });
						iteVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
						// The agreement quantity replaces the one set from the user count.
						iteVO.setProperty("QTDNEG", rset.getBigDecimal("QTD"));
						iteVO.setProperty("VLRUNIT", preco);
						iteVO.setProperty("VLRTOT",
								preco.multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTD"))));
						iteVO.setProperty("VLRCUS", preco);
						itensNotaList.add(iteVO);
					}
				}
			} finally {
				NativeSql.releaseResources(queFatContrUsu);
			}
		}
		// Ordenando itens para quebra da nota por CNAE
		DynamicVO topFaturaVO = cabVO.asDymamicVO("TipoOperacao");
		// Splits into several notes only when the operation type has NFSE 'N' and no split by
		// nature. The items must not be empty, because get(0) needs a first element. Their CNAE,
		// CODLST and CODTRIBMUNISS must not be null, since equals is called on them.
		if (("N".equals(topFaturaVO.asString("NFSE"))) && (!topFaturaVO.asBoolean("NFSEPORNAT"))) {
			List<Item> itensList = this.getItensOrdenadosPorCNAE(jdbcWrapper, itensNotaList);
			BigDecimal newNuNota = nuNota;
			BigDecimal cnaeAnt = itensList.get(0).cnae;
			BigDecimal codLstAnt = itensList.get(0).codLst;
			String codTribMunissAnt = itensList.get(0).codTribMuniss;
			for (Item item : itensList) {
				// Because the list is sorted by the same three keys, each change starts a new
				// group and a new header. The first group stays on nuNota.
				if ((!item.cnae.equals(cnaeAnt)) || (!item.codLst.equals(codLstAnt)) || !item.codTribMuniss.equalsIgnoreCase(codTribMunissAnt)) {
					newNuNota = this.gravaCab(numContratoFaturamento, numContratoFaturamento, valor, jdbcWrapper);
					nuNotaList.add(newNuNota);
				}
				item.getItemVO().setProperty("NUNOTA", newNuNota);
				this.criaItemNota(item.getItemVO(), contratoVO);
				cnaeAnt = item.cnae;
				codLstAnt = item.codLst;
				codTribMunissAnt = item.codTribMuniss;
			}
			// Every note's total is recomputed, the original included, since items were moved
			// between notes.
			for (BigDecimal nunota : nuNotaList) {
				this.recalculaTotalNota(nunota);
			}
		} else {
			for (DynamicVO itemNotaVO : itensNotaList) {
				criaItemNota(itemNotaVO, contratoVO);
			}
		}
		// IRF and ISS are computed per note after all items exist, so each tax sees its own note's
		// items.
		if (cfg.calculaISSPeloContrato) {
			for (BigDecimal nunota : nuNotaList) {
				PersistentLocalEntity cabecalhoEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { nunota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();
				this.calculaIRF(cabecalhoVO, contratoVO);
				this.calculaISS(cabecalhoVO, contratoVO);
				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
		}
		return nuNotaList;
	}

	private void recalculaTotalNota(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		this.impostosHelper.setMeldaria(false);
		this.impostosHelper.carregarNota(nuNota, true);
		BigDecimal totalNota = this.impostosHelper.calcularTotalNota(nuNota,
				this.impostosHelper.calcularTotalItens(nuNota, false));
		// VLRNOTA is written only for a positive total; otherwise the header keeps its value.
		if (BigDecimalUtil.getValueOrZero(totalNota).doubleValue() > 0) {
			this.impostosHelper.getNotaVO().setProperty("VLRNOTA", totalNota);
			cabEntity.setValueObject(this.impostosHelper.getNotaVO());
		}
	}

	/**
	 * Items whose product returns no row are left out of the returned list. The company-specific
	 * TGFSEM values take precedence over the product's own.
	 */
	private List<Item> getItensOrdenadosPorCNAE(JdbcWrapper jdbcWrapper, List<DynamicVO> itensNotaList) throws Exception {
		List<Item> itensList = new ArrayList<>();
		NativeSql queProd = new NativeSql(jdbcWrapper);
		try {
			queProd.setReuseStatements(true);
			queProd.appendSql(" SELECT ");
			queProd.appendSql("   nullValue(SEM.CNAE, PRO.CNAE) AS CNAE, ");
			queProd.appendSql("   nullValue(SEM.CODLST, PRO.CODLST) AS CODLST, ");
			queProd.appendSql("   nullValue(SEM.CODTRIBMUNISS, PRO.CODTRIBMUNISS) AS CODTRIBMUNISS ");
			queProd.appendSql(" FROM ");
			queProd.appendSql("\t  TGFPRO PRO ");
			queProd.appendSql("\t  LEFT JOIN TGFSEM SEM ON (SEM.CODPROD = PRO.CODPROD AND SEM.CODEMP = :CODEMP) ");
			queProd.appendSql(" WHERE ");
			queProd.appendSql("   PRO.CODPROD = :CODPROD");
			for (DynamicVO itemNotaVO : itensNotaList) {
				queProd.setNamedParameter("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
				queProd.setNamedParameter("CODEMP", itemNotaVO.asBigDecimal("CODEMP"));
				ResultSet rsetProd = queProd.executeQuery();
				if (rsetProd.next()) {
					Item item = new Item(itemNotaVO.asBigDecimal("CODPROD"), rsetProd.getBigDecimal("CNAE"),
							rsetProd.getBigDecimal("CODLST"), rsetProd.getString("CODTRIBMUNISS"), itemNotaVO);
					itensList.add(item);
				}
				rsetProd.close();
			}
			// The ordering must match the grouping test in gravaIte, including the
			// case-insensitive comparison of CODTRIBMUNISS.
			Collections.sort(itensList, new Comparator<Item>() {
				public int compare(Item o1, Item o2) {
					int c = o1.cnae.compareTo(o2.cnae);
					if (c != 0) {
						return c;
					}
					c = o1.codLst.compareTo(o2.codLst);
					if (c != 0) {
						return c;
					}
					return o1.codTribMuniss.compareToIgnoreCase(o2.codTribMuniss);
				}
			});
		} finally {
			NativeSql.releaseResources(queProd);
		}
		return itensList;
	}

	/**
	 * Creates one item per row of the additional installment, with ISS computed per item, and
	 * persists each item immediately instead of collecting them.
	 */
	private void gravaIteParcelaAdicional(BigDecimal nuNota, DynamicVO parcelaVO, NativeSql queFatCon, BigDecimal valor,
										  JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTCSPIT = new NativeSql(jdbcWrapper);
		queTCSPIT.loadSql(this.getClass(), "queTCSPIT.sql");
		queTCSPIT.setNamedParameter("NUMCONTRATO", parcelaVO.asBigDecimal("NUMCONTRATO"));
		queTCSPIT.setNamedParameter("SEQUENCIA", parcelaVO.asBigDecimal("SEQUENCIA"));
		queTCSPIT.setNamedParameter("DTREFERENCIA", cfg.dtRef);
		ResultSet rset = queTCSPIT.executeQuery();
		while (rset.next()) {
			// The price is rounded to 2 decimals before it is multiplied, so VLRTOT uses the
			// rounded unit value.
			BigDecimal preco = BigDecimalUtil.getRounded(rset.getDouble("VALOR"), 2);
			DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaIte(iteVO, true, false);
			iteVO.setProperty("NUNOTA", nuNota);
			iteVO.setProperty("CODEMP", parcelaVO.asBigDecimal("Contrato.CODEMP"));
			iteVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { iteVO.asBigDecimal("CODPROD") });
			iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
			iteVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QUANTIDADE")));
			iteVO.setProperty("VLRUNIT", preco);
			iteVO.setProperty("VLRTOT", preco.multiply(iteVO.asBigDecimal("QTDNEG")));
			iteVO.setProperty("VLRCUS", preco);
			this.calculaDadosISSItem(iteVO, parcelaVO.asDymamicVO("Contrato"), true);
			dwfEntityFacade.createEntity("ItemNota", iteVO);
		}
	}
}
