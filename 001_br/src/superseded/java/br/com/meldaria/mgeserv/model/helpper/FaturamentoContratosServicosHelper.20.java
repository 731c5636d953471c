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
	 * 32 digits with HALF_UP lets divide() return a value for quotients that never terminate, such
	 * as 1/3, instead of throwing.
	 */
	private static final MathContext mathCtx = new MathContext(32, RoundingMode.HALF_UP);
	private ConfiguracaoFaturamento cfg = null;	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private double vlrProp = 0;
	
	private static class TempoGastoDia
	{
		private BigDecimal codUsu;
		private BigDecimal tempoGasto;
		private Timestamp dataExec;
		
		/**
		 * Null keys are rejected so equals and hashCode can dereference both fields without
		 * checks.
		 */
		public TempoGastoDia(Timestamp dataExec, BigDecimal codUsu)
		{
			if (dataExec == null || codUsu == null)
				throw new IllegalArgumentException("Erro interno: chave nula para o tempo gasto.");
			this.dataExec = dataExec;
			this.codUsu = codUsu;
			this.tempoGasto = BigDecimal.ZERO;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			
			TempoGastoDia t = (TempoGastoDia) o;
			return this.dataExec.equals(t.dataExec) && this.codUsu.equals(t.codUsu);
		}
		
		@Override
		public int hashCode() {
			// Must stay consistent with equals: the same date and user always give the same sum.
			return this.dataExec.hashCode() + this.codUsu.hashCode();
		}
	}	
	
	private DynamicVO gravaIteServicoAvulso(BigDecimal nuNota, BigDecimal codProd, BigDecimal codExec, BigDecimal qtdNeg, BigDecimal vlrUnit, boolean hrDobrada, BigDecimal numOS, BigDecimal numItem, JdbcWrapper jdbcWrapper) throws Exception {
	    DynamicVO iteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
	    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

	    inicializaIte(iteVO, false, true);

	    iteVO.setProperty("NUNOTA", nuNota);
	    iteVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
	    iteVO.setProperty("CODPROD", codProd);

	    DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});

	    iteVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
	    // Quantidade recebida em minutos, gravada em horas
	    iteVO.setProperty("QTDNEG", BigDecimalUtil.getRounded((qtdNeg.doubleValue() / 60), 2));

	    BigDecimal unitario = vlrUnit;

	    // A zero or null OS number skips the OS item, leaving only the given price and the
	    // partner's price.
	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        DynamicVO itemOsVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemOrdemServico", new Object[]{numOS, numItem});

	        if (hrDobrada) {
	            // A VLRHORAEXTFAT on the OS item is used as is; MULTHORAEXTRA is applied only to
	            // the given price or to the partner's price.
	            if (itemOsVO.asDouble("VLRHORAEXTFAT") != 0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAEXTFAT");
	            } else if (unitario.doubleValue() != 0) {
	                DynamicVO cplVO = cabVO.asDymamicVO("Parceiro.ComplementoParc");
	                if (cplVO != null) {
	                    if (cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                        unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                    }
	                }
	            }
	        } else {
	            if (itemOsVO.asDouble("VLRHORAFAT") != 0) {
	                unitario = itemOsVO.asBigDecimalOrZero("VLRHORAFAT");
	            }
	        } 
	    } 

	    // Falls back to precoServico only when neither the OS item nor the caller gave a nonzero
	    // price.
	    if (unitario.doubleValue() == 0) {
	        unitario = precoServico(cabVO.asBigDecimal("CODPARC"), codProd);

	        if (hrDobrada) {
	            DynamicVO cplVO = cabVO.asDymamicVO("Parceiro.ComplementoParc");
	            if (cplVO != null) {
	                if (cplVO.asDouble("MULTHORAEXTRA") != 0) {
	                    unitario = BigDecimalUtil.getRounded(unitario.multiply(cplVO.asBigDecimal("MULTHORAEXTRA")), 2);
	                }
	            }
	        }
	    }

	    iteVO.setProperty("VLRUNIT", unitario);
	    // Uses QTDNEG after it was rounded to hours, so 90 minutes at 100 gives 1.50 * 100 =
	    // 150.00.
	    iteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(iteVO.asBigDecimalOrZero("QTDNEG").multiply(iteVO.asBigDecimalOrZero("VLRUNIT")), 2));
	    iteVO.setProperty("VLRCUS", BigDecimal.ZERO);
	    iteVO.setProperty("CODVEND", buscaVendedorExecutante(codExec, jdbcWrapper));

	    if (BigDecimalUtil.getValueOrZero(numOS).intValue() != 0) {
	        iteVO.setProperty("OBSERVACAO", "Referente a O.S. " + numOS + "/" + numItem);
	    }

	    iteVO.setProperty("CODTRIB", BigDecimal.valueOf(41L));
	    PersistentLocalEntity itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO)iteVO);

	    return (DynamicVO)itemEntity.getValueObject();
	}
	
	private void gravaObservacao(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
		String obs = montaOSdaNota(nuNota, jdbcWrapper);

		if (StringUtils.getEmptyAsNull(obs) != null) {
			String obsCab = "REF. OS " + obs;
			// obsFin is taken before obsCab is cut, so each text is cut only against its own
			// limit.
			String obsFin = obsCab;
			
			if (obsCab.length() > 400) {
				// 390 characters plus the 10 of " E OUTRAS." give exactly 400.
				obsCab = obsCab.substring(0, 390);
				obsCab += " E OUTRAS.";
			}

			if (obsFin.length() > 255) {
				// 245 plus 10 gives exactly 255 for the financial history.
				obsFin = obsFin.substring(0, 245);
				obsFin += " E OUTRAS.";
			}
			
			// Grava a observação da nota
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
			cabVO.setProperty("OBSERVACAO", obsCab);
			cabEntity.setValueObject((EntityVO)cabVO);
		
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] {nuNota}));
			Iterator<?> iterator = financeiros.iterator();
		
			while (iterator.hasNext()) {
				PersistentLocalEntity finEntity = (PersistentLocalEntity)iterator.next();
				DynamicVO finVO = (DynamicVO)finEntity.getValueObject();
		
				finVO.setProperty("HISTORICO", obsFin);
				finEntity.setValueObject((EntityVO)finVO);
			}
		} 
	}
	
	private void gravaRateio(BigDecimal nuNota, BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, boolean usaVlrProp, JdbcWrapper jdbcWrapper) throws Exception
	{
		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
		DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
		if (cabVO.asDouble("VLRNOTA") == 0)
			return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		DynamicVO ratVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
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
		ResultSet rset = queRateioITE.executeQuery();
		if (rset.next())
		{
			// The block continues only when the query returns at least two rows; a single row
			// returns here without writing any rateio. The query is then run again because both
			// next() calls have already moved past the first rows.
			if (!rset.next())
				return;
			
			cabVO.setProperty("RATEADO", "S");
			cabEntity.setValueObject((EntityVO)cabVO);
			
			rset = queRateioITE.executeQuery();
			
			BigDecimal curValorNota = BigDecimal.ZERO; 
			if (usaVlrProp) {
				curValorNota = BigDecimal.valueOf(vlrProp);
			} else {
				curValorNota = cabVO.asBigDecimalOrZero("VLRNOTA");
			}
			
			while (rset.next())
			{
				// The same ratVO is reused for every row, so after the loop it holds the last
				// row's CODNAT and PERCRATEIO.
				ratVO.setProperty("CODNAT", rset.getBigDecimal("CODNAT"));
				// Percentage of the note value, rounded to 6 places: VLRTOT 250 on 1000 gives
				// 25.000000. curValorNota must not be zero, or divide throws ArithmeticException.
				ratVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRTOT")).divide(curValorNota, mathCtx).multiply(BigDecimal.valueOf(100)), 6));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO)ratVO);
				
				total = total.add(ratVO.asBigDecimalOrZero("PERCRATEIO"));
			}
			
			// Rounding gaps up to 0.001 are accepted: three rows of 33.333333 total 99.999999 and
			// are left as they are.
			if (BigDecimal.valueOf(100).subtract(total).abs().compareTo(BigDecimal.valueOf(0.001)) > 0)
			{
				Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[]{nuNota, ratVO.asBigDecimal("CODNAT"), codCenCus, codProj}));
				Iterator<?> ite = rateios.iterator();
				while (ite.hasNext())
				{
					PersistentLocalEntity ratEntity = (PersistentLocalEntity)ite.next();
					DynamicVO rateioVO = (DynamicVO)ratEntity.getValueObject();
					
					rateioVO.setProperty("CODUSU", codUsu);
					rateioVO.setProperty("DTALTER", dtAlter);	
					rateioVO.setProperty("CODNAT", codNat);
					// The whole gap goes to the row found by the last created CODNAT: a total of
					// 99.99 adds 0.01 to it, and a total of 100.01 takes 0.01 from it.
					rateioVO.setProperty("PERCRATEIO", ratVO.asBigDecimalOrZero("PERCRATEIO").subtract(total.subtract(BigDecimal.valueOf(100))));
					ratEntity.setValueObject((EntityVO)rateioVO);
				}
			}
		}
	}
	
	//Caso não seja o mesmo rateio para todos os itens, realiza o agrupamento e gera somente 1 rateio.
	private void gravaRateioAgrupar(BigDecimal nuNota, Map<RateioAgrupamento, RateioAgrupamento> rateiosAgrupamento, JdbcWrapper jdbcWrapper) throws Exception
	{
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		// With one group or none, the rateio from gravaRateio stays as it is.
		if (rateiosAgrupamento.size() <= 1 || cabVO.asDouble("VLRNOTA") == 0)
			return;
		
		BigDecimal total = BigDecimal.ZERO;
		Timestamp dtAlter = new Timestamp(System.currentTimeMillis());
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		DynamicVO ratVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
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
			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO)ratVO);
			total = total.add(ratVO.asBigDecimal("PERCRATEIO"));
			// Writes the rounded percentage back into the key object, so the caller's map sees the
			// value that was stored.
			rateio.PERCRATEIO = ratVO.asBigDecimal("PERCRATEIO");
		}
		
		// Only a shortfall is corrected; a total of 0, or over 100, is left unchanged.
		if (total.doubleValue() > 0 && total.doubleValue() < 100) {
			// The remainder goes to the first key in the map's iteration order: 33.333333 three
			// times gives 33.333334 on that entry.
			RateioAgrupamento rateio = rateiosAgrupamento.entrySet().iterator().next().getKey();
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'E' AND this.NUFIN = ? AND this.CODNAT = ? AND this.CODCENCUS = ? AND this.CODPROJ = ?", new Object[]{nuNota, rateio.CODNAT, rateio.CODCENCUS, rateio.CODPROJ}));
			Iterator<?> ite = rateios.iterator();
			while (ite.hasNext())
			{
				PersistentLocalEntity ratEntity = (PersistentLocalEntity)ite.next();
				DynamicVO rateioVO = (DynamicVO)ratEntity.getValueObject();
				
				rateioVO.setProperty("CODUSU", codUsu);
				rateioVO.setProperty("DTALTER", dtAlter);
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getValueOrZero(rateio.PERCRATEIO).add(BigDecimal.valueOf(100).subtract(total)));
				ratEntity.setValueObject((EntityVO)rateioVO);
			}			
		}
	}
	
	private void gravaTGFVAR(BigDecimal nuNotaOrig, BigDecimal seqOrig, BigDecimal nuNotaDest, BigDecimal seqDest, BigDecimal qtd) throws Exception
	{
		PersistentLocalEntity varEntity = null;
		DynamicVO varVO = null; 

		try
		{
			varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNotaDest, seqDest, nuNotaOrig, seqOrig});
			varVO = (DynamicVO)varEntity.getValueObject();
		}
		catch (FinderException e)
		{
			varVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		}
		
        varVO.setProperty("NUNOTA", nuNotaDest);
        varVO.setProperty("SEQUENCIA", seqDest);
        varVO.setProperty("NUNOTAORIG", nuNotaOrig);
        varVO.setProperty("SEQUENCIAORIG", seqOrig);
        // Quantity comes in minutes and is stored in hours: 90 gives 1.50.
        varVO.setProperty("QTDATENDIDA", BigDecimalUtil.getRounded((qtd.doubleValue() / 60), 2));
        varVO.setProperty("CUSATEND", null);
        varVO.setProperty("ORDEMPROD", null);
        
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaDest});
        varVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
        
        // Updates the link found by the four-part key, otherwise creates it, so running again for
        // the same items does not add a second row.
        if (varEntity != null)
		{
	        varEntity.setValueObject((EntityVO)varVO);
		}
		else
		{
			dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);
		}
	}
	
	private BigDecimal incluiItensNaoConformidade(BigDecimal nuNota, BigDecimal numContrato) throws Exception
	{
		JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();
		
		StringBuffer queTCSITENCC = new StringBuffer();
        queTCSITENCC.append("OrdemServico->NUMCONTRATO = ? ");
        queTCSITENCC.append("AND this.COBRAR = 'S' ");
        queTCSITENCC.append("AND this.RETRABALHO = 'N' ");
        queTCSITENCC.append("AND this.HRFINAL IS NOT NULL ");
        // Skips items that already have a TCSFAT row whose ORIGEM is null or anything but 'C'.
        queTCSITENCC.append("AND NOT EXISTS (SELECT 1 FROM TCSFAT FAT ");
        queTCSITENCC.append("                WHERE FAT.NUMOS = this.NUMOS ");
        queTCSITENCC.append("                AND FAT.NUMITEM = this.NUMITEM ");
        queTCSITENCC.append("                AND (FAT.ORIGEM IS NULL OR FAT.ORIGEM <> 'C')) ");
        
		queTCSITENCC.append("AND this.INICEXEC >= ? ");
		queTCSITENCC.append("AND this.INICEXEC <= ? ");
		
		// cfg must be set before this call, since its dtIni and dtFim bound INICEXEC inclusively.
		Collection<DynamicVO> itensNaoConformidadeClientes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemOrdemServico", queTCSITENCC.toString(), new Object[]{numContrato, cfg.dtIni, cfg.dtFim}));
		Map<TempoGastoDia, TempoGastoDia> temposGastosDia = preparaTempoGasto(null, itensNaoConformidadeClientes);
		
		NativeSql queNConfCli = getQueNConfCli(jdbcWrapper);
		queNConfCli.setReuseStatements(true);
		// The statement is reused, and the item filter is bound again for each OS item.
		queNConfCli.appendSql(" AND ITE.NUMOS = :NUMOS AND ITE.NUMITEM = :NUMITEM ");
		
		BigDecimal valor = BigDecimal.ZERO;
		
		for (DynamicVO itemOSVO : itensNaoConformidadeClientes)
		{
			queNConfCli.setNamedParameter("NUMOS", itemOSVO.asBigDecimal("NUMOS"));
			queNConfCli.setNamedParameter("NUMITEM", itemOSVO.asBigDecimal("NUMITEM"));
			ResultSet rset = null;
			try
			{
				rset = queNConfCli.executeQuery();
				if (rset.next())
				{
			        BigDecimal hrDobrada = foraDoHorario(itemOSVO.asBigDecimalOrZero("HRINICIAL"), itemOSVO.asBigDecimalOrZero("HRFINAL"), itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asTimestamp("INICEXEC"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("TEMPGASTO"), itemOSVO.asBigDecimalOrZero("CODUSU"), temposGastosDia);
			        // The overtime minutes from foraDoHorario are split off: TEMPGASTO 120 with 30
			        // overtime bills 90 at the normal rate and 30 with the doubled-hour flag.
			        if (hrDobrada.intValue() < itemOSVO.asInt("TEMPGASTO"))
			        {
			        	BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), itemOSVO.asBigDecimalOrZero("TEMPGASTO").subtract(hrDobrada), false, jdbcWrapper);
			        	valor = valor.add(vlrTotItem);
			        }
			        if (hrDobrada.intValue() > 0)
			        {
			        	BigDecimal vlrTotItem = gravaITENaoConformidade(nuNota, numContrato, itemOSVO.asBigDecimalOrZero("CODSERV"), itemOSVO.asBigDecimalOrZero("CODUSU"), itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"), hrDobrada, true, jdbcWrapper);
			        	valor = valor.add(vlrTotItem);
			        }
			        // Called for every item with a matching row, even when both billed parts were
			        // skipped.
			        incluiTCSFAT(itemOSVO.asBigDecimalOrZero("NUMOS"), itemOSVO.asBigDecimalOrZero("NUMITEM"),  BigDecimal.ZERO,  BigDecimal.ZERO, nuNota, jdbcWrapper);
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rset);
			}
		}
		
		jdbcWrapper.closeSession();
		
		return valor;
	}
}
