package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class FaturamentoContratosServicosHelper {
	/**
	 * Percentage division needs a MathContext; without one, a non-terminating quotient such as 1/3
	 * makes BigDecimal.divide throw ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private ConfiguracaoFaturamento cfg;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * Base used in place of VLRNOTA when gravaRateio runs with usaVlrProp set.
	 */
	private double vlrProp;
	
	/**
	 * Map key for one user on one execution date. Only dataExec and codUsu take part in equals and
	 * hashCode; tempoGasto is the value carried, so lookups find the stored instance.
	 */
	private static class TempoGastoDia {
	    private BigDecimal codUsu;
	    private BigDecimal tempoGasto;
	    private Timestamp dataExec;

	    public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu) {
	        // equals and hashCode dereference both fields, so neither may be null.
	        if (dataExec == null || codUsu == null)
	            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "SVC_E00341",
	                new IllegalArgumentException("Erro interno: chave nula para o tempo gasto."));
	        this.dataExec = dataExec;
	        this.codUsu = codUsu;
	        this.tempoGasto = BigDecimal.ZERO;
	    }
	    
	    @Override
	    public boolean equals(Object o) {
	        if (o == null)
	            return false;
	        TempoGastoDia t = (TempoGastoDia) o;
	        // BigDecimal.equals is scale-sensitive, so user codes 1 and 1.0 make different keys.
	        return dataExec.equals(t.dataExec) && codUsu.equals(t.codUsu);
	    }

	    @Override
	    public int hashCode() {
	        return dataExec.hashCode() + codUsu.hashCode();
	    }
	}
	

	/**
	 * Creates one invoice item from a time in minutes. The unit price comes from the O.S. item
	 * first, then from the given vlrUnit, then from precoServico.
	 */
	private DynamicVO gravaIteServicoAvulso(BigDecimal nuNota, BigDecimal codProd, BigDecimal codExec, BigDecimal qtdNeg, BigDecimal vlrUnit, boolean hrDobrada, BigDecimal numOS, BigDecimal numItem, JdbcWrapper jdbcWrapper) throws Exception {
	    DynamicVO iteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
	    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		inicializaIte(iteVO, false, true);
	    iteVO.setProperty("NUNOTA", nuNota);
	    iteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
	    iteVO.setProperty("CODPROD", codProd);
	    DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
	    iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
	    // Minutes to hours, rounded to 2 places: 90 gives 1.50, 100 gives 1.67.
	    iteVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(qtdNeg.doubleValue() / 60.0, 2));
	    BigDecimal unitario = vlrUnit;

	    // Regra 1: se houver O.S. informada, procurar valor definido para a hora faturada
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        DynamicVO itemOsVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});
	        if (hrDobrada) {
	            // For overtime, the O.S. value wins. Otherwise a nonzero vlrUnit is scaled by the
	            // partner's MULTHORAEXTRA, e.g. 50.00 × 1.5 = 75.00.
	            if (itemOsVO.asDouble("VLRHORAEXTFAT") != 0.0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAEXTFAT");
	            } else if (unitario.doubleValue() != 0.0) {
	                DynamicVO cplVO = (DynamicVO) cabVO.asDymamicVO("Parceiro.ComplementoParc");
	                if (cplVO != null && cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                    unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                }
	            }
	        } else {
	            if (itemOsVO.asDouble("VLRHORAFAT") != 0.0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAFAT");
	            }
	        }
	    }
	    // Once the multiplier has produced a nonzero price above, this block is skipped, so the
	    // multiplier is never applied twice.
	    if (unitario.doubleValue() == 0.0) {  // Se ainda não encontrou valor
	        DynamicVO tabVO = null;
	        unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);
	        if (hrDobrada) {
	            tabVO = (DynamicVO) cabVO.asDymamicVO("Parceiro.ComplementoParc");
	            if (tabVO != null && tabVO.asDouble("MULTHORAEXTRA") != 0) {
	                unitario = BigDecimalUtil.getRounded(unitario.multiply(tabVO.asBigDecimal("MULTHORAEXTRA")), 2);
	            }
	        }
	    }
	    iteVO.setProperty("VLRUNIT", unitario);
	    // VLRTOT uses the already rounded QTDNEG, so 100 minutes at 50.00 gives 1.67 × 50.00 =
	    // 83.50, not 83.33.
	    iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(iteVO.asBigDecimalOrZero("QTDNEG").multiply(iteVO.asBigDecimalOrZero("VLRUNIT")), 2));
	    iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
	    iteVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        iteVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
	    }
	    iteVO.setProperty("CODTRIB", BigDecimal.valueOf(41));
	    PersistentLocalEntity itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteVO);
	    return (DynamicVO) itemEntity.getValueObject();
	}

	/**
	 * Writes the O.S. list to the header and to every financial record of the note. Nothing is
	 * written when the list is empty.
	 */
	private void gravaObservacao(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		String obs = montaOSdaNota(nuNota, jdbcWrapper);

		if (StringUtils.getEmptyAsNull(obs) != null) {
			String obsCab;

			obsCab = "REF. OS " + obs;
			String obsFin = obsCab; // copiado antes do corte: o histórico do financeiro tem limite próprio

			// 390 characters plus the 10 of " E OUTRAS." fills the 400 limit exactly. The same
			// arithmetic applies below: 245 + 10 = 255.
			if (obsCab.length() > 400) {
				obsCab = obsCab.substring(0, 390);
				obsCab += " E OUTRAS.";
			}
			if (obsFin.length() > 255) {
				obsFin = obsFin.substring(0, 245);
				obsFin += " E OUTRAS.";
			}

			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });

			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			cabVO.setProperty("OBSERVACAO", obsCab);
			cabEntity.setValueObject((EntityVO) cabVO);

			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

			for (Iterator<?> iterator = financeiros.iterator(); iterator.hasNext();) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity) iterator.next();
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				finVO.setProperty("HISTORICO", obsFin);
				finEntity.setValueObject((EntityVO) finVO);
			}
		}
	}

	/**
	 * Writes one apportionment row per nature, as VLRTOT / base × 100 rounded to 6 places; 300 of
	 * 900 gives 33.333333. Does nothing when VLRNOTA is zero or only one nature exists.
	 */
	private void gravaRateio(BigDecimal nuNota, BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, boolean usaVlrProp, JdbcWrapper jdbcWrapper) throws Exception {
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		if (cabVO.asDouble("VLRNOTA") == 0)
            return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		// A single VO is reused for every created row, with CODNAT and PERCRATEIO overwritten on
		// each pass.
		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", codUsu);
		ratVO.setProperty("DTALTER", dtAlter);
		ratVO.setProperty("CODCENCUS", codCenCus);
		ratVO.setProperty("CODPROJ", codProj);
		ratVO.setProperty("NUFIN", nuNota);
		ratVO.setProperty("ORIGEM", "E");

		NativeSql queRateioITE = new NativeSql(jdbcWrapper);
		queRateioITE.loadSql(this.getClass(), "queRateioITE.sql");
		queRateioITE.setNamedParameter("NUNOTA", nuNota);
		queRateioITE.setNamedParameter("CODNAT", codNat);
		ResultSet rset = null;
		// só rateia quando há mais de uma natureza
		try {
			rset = queRateioITE.executeQuery();
			// Reads at most two rows, only to require two or more natures. The same query is
			// executed again below to write the rows.
			if (!rset.next()) {
				return;
			} else {
				if (!rset.next()) {
					return;
				}
			}
		} finally {
			NativeSql.releaseResources(queRateioITE);
			JdbcUtils.closeResultSet(rset);
		}

		BigDecimal curValorNota = BigDecimal.ZERO;
		if (usaVlrProp) {
			curValorNota = BigDecimal.valueOf(vlrProp);
		} else {
			curValorNota = cabVO.asBigDecimalOrZero("VLRNOTA");
		}

		// A zero base would make the division throw, so the method returns before RATEADO is set.
		if (curValorNota.compareTo(BigDecimal.ZERO) == 0)
			return;

		cabVO.setProperty("RATEADO", "S");
		cabEntity.setValueObject((EntityVO) cabVO);

		
		try {
			rset = queRateioITE.executeQuery();
			while (rset.next()) {
				ratVO.setProperty("CODNAT", rset.getBigDecimal("CODNAT"));
				ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOT")).divide(curValorNota, mathCtx).multiply(BigDecimal.valueOf(100)), 6));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
				total = total.add(ratVO.asBigDecimalOrZero("PERCRATEIO"));
			}

			// The gap is compared with a 0.001 tolerance, so rounding residue such as three thirds
			// summing to 99.999999 is left as is. Larger gaps are pushed onto the rows matching
			// the last nature written (still held in ratVO), e.g. a total of 100.5 turns a last
			// share of 20 into 19.5.
			if (BigDecimal.valueOf(100).subtract(total).abs().compareTo(BigDecimal.valueOf(0.001)) > 0) {
				Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[] { nuNota, ratVO.asBigDecimal("CODNAT"), codCenCus, codProj }));

				for (Iterator<?> ite = rateios.iterator(); ite.hasNext();) {
					PersistentLocalEntity ratEntity = (PersistentLocalEntity) ite.next();
					DynamicVO rateioVO = (DynamicVO) ratEntity.getValueObject();
					rateioVO.setProperty("CODUSU", codUsu);
					rateioVO.setProperty("DTALTER", dtAlter);
					rateioVO.setProperty("CODNAT", codNat);
					rateioVO.setProperty("PERCRATEIO", ratVO.asBigDecimalOrZero("PERCRATEIO").subtract(total.subtract(BigDecimal.valueOf(100))));					

					ratEntity.setValueObject((EntityVO) rateioVO);					
				}
			}
		} finally {
			NativeSql.releaseResources(queRateioITE);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * One apportionment row per map key, as a share of VLRNOTA. Each computed share is written
	 * back into its key. Needs at least two keys and a nonzero note value.
	 */
	private void gravaRateioAgrupar(BigDecimal nuNota, Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if ((rateiosAgrupamento.size() <= 1) || (cabVO.asDouble("VLRNOTA") == 0))
            return;

		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", codUsu);
		ratVO.setProperty("DTALTER", dtAlter);
		ratVO.setProperty("ORIGEM", "E");

		for (Map.Entry<RateioAgrupamento, RateioAgrupamento> entry : rateiosAgrupamento.entrySet()) {
			RateioAgrupamento rateio = entry.getKey();
			ratVO.setProperty("CODNAT", rateio.CODNAT);
			ratVO.setProperty("CODCENCUS", rateio.CODCENCUS);
			ratVO.setProperty("CODPROJ", rateio.CODPROJ);
			ratVO.setProperty("NUFIN", nuNota);
			ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rateio.VALOR).divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx).multiply(BigDecimal.valueOf(100)), 6));
			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
			total = total.add(ratVO.asBigDecimal("PERCRATEIO"));
			rateio.PERCRATEIO = ratVO.asBigDecimal("PERCRATEIO");
		}

		// Only a sum below 100 is topped up, and the whole difference goes to the first entry the
		// map's iterator returns, e.g. 33.333333 becomes 33.333334 when the total is 99.999999.
		if (total.doubleValue() > 0 && total.doubleValue() < 100) {
			RateioAgrupamento rateio = rateiosAgrupamento.entrySet().iterator().next().getKey();
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[] { nuNota, rateio.CODNAT, rateio.CODCENCUS, rateio.CODPROJ }));

			for (Iterator<?> ite = rateios.iterator(); ite.hasNext();) {
				PersistentLocalEntity ratEntity = (PersistentLocalEntity) ite.next();
				DynamicVO rateioVO = (DynamicVO) ratEntity.getValueObject();
				rateioVO.setProperty("CODUSU", codUsu);
				rateioVO.setProperty("DTALTER", dtAlter);
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getValueOrZero(rateio.PERCRATEIO).add(BigDecimal.valueOf(100).subtract(total)));
				ratEntity.setValueObject((EntityVO) rateioVO);
			}
		}
	}

	/**
	 * Creates the link between an origin item and a destination item, or updates it if it exists.
	 * qtd is in minutes and is stored in hours.
	 */
	private void gravaTGFVAR(BigDecimal nuNotaOrig, BigDecimal seqOrig, BigDecimal nuNotaDest, BigDecimal seqDest, BigDecimal qtd) throws Exception {
		DynamicVO varVO = null;
		PersistentLocalEntity varEntity = null;
		try {
			varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { nuNotaDest, seqDest, nuNotaOrig, seqOrig });
			varVO = (DynamicVO) varEntity.getValueObject();
		} catch (FinderException ignored) {
			varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		}
		varVO.setProperty("NUNOTA", nuNotaDest);
		varVO.setProperty("SEQUENCIA", seqDest);
		varVO.setProperty("NUNOTAORIG", nuNotaOrig);
		varVO.setProperty("SEQUENCIAORIG", seqOrig);
		varVO.setProperty("QTDATENDIDA", BigDecimalUtil.getRounded(qtd.doubleValue() / 60.0, 2));
		varVO.setProperty("CUSATEND", null);
		varVO.setProperty("ORDEMPROD", null);
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaDest });
		varVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
		if (varEntity != null) {
			varEntity.setValueObject((EntityVO) varVO);
		} else {
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
		}
	}

	

	/**
	 * Uses its own session, which is closed in the finally block. Returns the sum of the item
	 * totals it wrote.
	 */
	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();

		StringBuffer queTCSITENCC = new StringBuffer();
		queTCSITENCC.append("OrdemServico->NUMCONTRATO = ? ");
		queTCSITENCC.append("AND this.COBRAR = 'S' ");
		queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
		queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
		// Items that already have a TCSFAT row whose ORIGEM is null or other than 'C' are skipped,
		// which keeps a later run from billing them again.
		queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");
		queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
		queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
		queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
		// Both date bounds from cfg are inclusive.
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");

		Collection<DynamicVO> itensNaoConformidadeClientes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[] { numContrato, cfg.dtIni, cfg.dtFim }));
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, itensNaoConformidadeClientes);
		
		NativeSql queNConfCli = null;
		BigDecimal valor = BigDecimal.ZERO;
		try {
			queNConfCli = getQueNConfCli(jdbcWrapper);
			queNConfCli.setReuseStatements(true);
			// Appended once, before the loop; the statement is reused, and only the parameters
			// change per item.
			queNConfCli.appendSql(" AND ITE.NUMOS = :NUMOS AND ITE.NUMITEM = :NUMITEM ");
			
			for (DynamicVO itemOSVO : itensNaoConformidadeClientes) {
				queNConfCli.setNamedParameter("NUMOS", itemOSVO.asBigDecimal("NUMOS"));
				queNConfCli.setNamedParameter("NUMITEM", itemOSVO.asBigDecimal("NUMITEM"));
				ResultSet rset = null;
				try {
					rset = queNConfCli.executeQuery();
					
					if (rset.next()) {
						BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"), itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
						// TEMPGASTO is split into a normal part and a doubled part, e.g. 120
						// minutes with 30 out of hours gives a 90-minute item and a 30-minute
						// item. When every minute is out of hours, only the doubled item is
						// written.
						if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO")) {
							BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), 
									itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), 
									itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), false, jdbcWrapper);
							valor = valor.add(vlrTotItem);
						}
						if (hrDobrada.intValue() > 0) {
							BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), hrDobrada, true, jdbcWrapper);
							valor = valor.add(vlrTotItem);
						}
						// Recorded after both items, so this O.S. item is excluded by the finder
						// above on later runs.
						incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), BigDecimal.ZERO, BigDecimal.ZERO, nuNota, jdbcWrapper);
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			NativeSql.releaseResources(queNConfCli);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return valor;
	}

}
