package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoContratosServicosHelper {
	
	private ConfiguracaoFaturamento cfg;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramBilFaixa;
	private boolean paramfatContSeq;
	
	
	public static Element buildServicosComplementaresDataProvider(ConfiguracaoFaturamento cfg, Element personalFilter) throws Exception{
	
		Element servicosComplementares = new Element("servicosComplementares");
	
		// Without chkOSExecutada the result is an empty "servicosComplementares" element.
		if(!cfg.chkOSExecutada){
			return servicosComplementares;
		}
			
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO.CompiledCriteria compiledCriteria = null;
		
		if(personalFilter != null){
			String expression = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(personalFilter, "expression"));
			if(!StringUtils.isEmpty(expression)){
				Collection<Object> parameters = ParameterUtils.processParameters(personalFilter.getChild("parameters"));
				EntityDAO notaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				compiledCriteria = notaDAO.buildCompiledCriteria(expression, parameters.toArray());
			}
		}
		
		StringBuffer personalFilterSql = new StringBuffer();
		Collection<Object> personalFilterParams = new ArrayList<Object>();
		
		// The personal filter, compiled against CabecalhoNota, becomes an EXISTS subquery tied to
		// each row through CAB.NUNOTA. Its parameters go into personalFilterParams.
		if(compiledCriteria != null){
			personalFilterSql.append(" AND EXISTS(SELECT 1 FROM TGFCAB ");
			if(!StringUtils.isEmpty(compiledCriteria.getFrom())){
				personalFilterSql.append(compiledCriteria.getFrom());
			}
			personalFilterSql.append(" WHERE TGFCAB.NUNOTA = CAB.NUNOTA ");
			if(!StringUtils.isEmpty(compiledCriteria.getWhere())){
				personalFilterSql.append(" AND ").append(compiledCriteria.getWhere());
			}
			personalFilterSql.append(" ) ");
			for(Object param : compiledCriteria.getParams()){
				personalFilterParams.add(param);
			}
		}
			
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		
		try{

			jdbc = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.loadSql(FaturamentoContratosServicosHelper.class, "queNCMedicao.sql");
			// With this parameter on, the placeholder comment in the query is replaced so only OS
			// items with an authorized TCSAFO record are listed.
			if(MGECoreParameter.getParameterAsBoolean("mge.os.utiliza.processo.autorizacao.faturamento.os")){
				StringUtils.replaceString("/* $filtro_OS_autorizadas$ */", " AND EXISTS (SELECT 1 FROM TCSAFO AFO WHERE AFO.NUMOS = ITE.NUMOS AND AFO.NUMITEM = ITE.NUMITEM AND AFO.AUTORIZADO = 'S') ", sql.getSqlBuf(), true);
			}

			adicionaFiltroQueryServicos(sql.getSqlBuf(), personalFilterParams, cfg);

			// The personal filter text is appended after the service filters. The positional
			// parameters are bound in the order of personalFilterParams.
			sql.getSqlBuf().append(personalFilterSql);

			sql.setNamedParameter("DATINI", cfg.dtIni);
			sql.setNamedParameter("DATFIM", cfg.dtFim);

			sql.addParameter(personalFilterParams);
			rset = sql.executeQuery();

			ResultSetMetaData rsetMetaData = rset.getMetaData();
			Collection<String> columnNames = new ArrayList<String>();
			for(int i = 1 ; i <= rsetMetaData.getColumnCount() ; i++){
				columnNames.add(rsetMetaData.getColumnLabel(i));
			}
			
			Map<BigDecimal, FinanceiroInfo> financeirosPorParceiro = new HashMap<BigDecimal, FinanceiroInfo>();

			while(rset.next()){
				
				Element servicoComplementar = new Element("servico");
				// Each row becomes a "servico" element with one child per result column label,
				// plus QTDFINPEND and VLRFINPEND.
				for(String columnName : columnNames){
					XMLUtils.addContentElement(servicoComplementar, columnName, rset);
				}

				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				// Pending financial data is looked up once per CODPARC and reused for the
				// partner's other rows.
				FinanceiroInfo finInfo = financeirosPorParceiro.get(codParc);
				if (finInfo == null) {
					finInfo = getFinPendentesParceiros(dwfEntityFacade, codParc);
					financeirosPorParceiro.put(codParc, finInfo);
				}
				
				XMLUtils.addContentElement(servicoComplementar, "QTDFINPEND", Integer.valueOf(finInfo.qtdFinPend));
				XMLUtils.addContentElement(servicoComplementar, "VLRFINPEND", finInfo.vlrFinPend);
				
				servicosComplementares.addContent(servicoComplementar);
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		
		return servicosComplementares;
		
	}

	
	/**
	 * Atualiza cidade ISS
	 * 
	 * @param nuNota
	 * @throws Exception
	 */
	public void atualizaCidadeISS(BigDecimal nuNota) throws Exception{
		// The city is changed only when the CNAE/contract-city parameter is off and ISS is
		// withheld. The note then takes the partner's CODCID.
		if(!MGECoreParameter.getParameterAsBoolean("mge.serv.utiliza.cnae.cidade.contrato")){
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
			if("S".equals(cabVO.asString("ISSRETIDO"))){
				cabVO.setProperty("CODCID", cabVO.asDymamicVO("Parceiro").asBigDecimal("CODCID"));
				cabEntity.setValueObject((EntityVO)cabVO);
			}
		}
	}
	
	
	 /**
	  * Calcula desconto liberado dos contratos
	  * @param contratos
	  * @param jdbcWrapper
	  * @return
	  * @throws Exception
	  */
	 public Map<BigDecimal,BigDecimal> calculaDescLib(Collection<BigDecimal> contratos, JdbcWrapper jdbcWrapper) throws Exception{
		 Map<BigDecimal,BigDecimal> valores = new HashMap<BigDecimal, BigDecimal>();
		 if(contratos.isEmpty()){
			 return valores;
		 }
		 // When paramBilFaixa is off the map stays empty. When it is on, every requested contract
		 // starts at zero so it has an entry even without a released discount.
		 if(paramBilFaixa){
			 StringBuffer contratosBuff = new StringBuffer();
			 contratosBuff.append(" IN (");
			
			 /* Coloca cada um dos contratos sendo iterado na lista */
			 Iterator<BigDecimal> iterator = contratos.iterator();
			 while (iterator.hasNext()){
				 BigDecimal numContrato = iterator.next();
				 valores.put(numContrato, BigDecimal.ZERO);
				 contratosBuff.append(numContrato);
				 if (iterator.hasNext()){
					 contratosBuff.append(',');
				 }
			 }

			 contratosBuff.append(')');

			 NativeSql queTCSSD = null;
			 ResultSet rset = null;
			 try{
		
				 queTCSSD = new NativeSql(jdbcWrapper);
				 queTCSSD.loadSql(FaturamentoContratosServicosHelper.class, "queTCSSD.sql");
			
				 // The contract condition is removed from the query text, and CODPROD is bound to
				 // zero.
				 StringUtils.replaceString("SD.NUMCONTRATO = :NUMCONTRATO AND", " ", queTCSSD.getSqlBuf(), false);
			
				 queTCSSD.setNamedParameter("CODPROD", BigDecimal.ZERO);
			
				 queTCSSD.setNamedParameter("DTREF", this.cfg.dtIni);
			
				 rset = queTCSSD.executeQuery();
			
				 while(rset.next()){
					 //Verifica se o desconto está liberado e não foi reprovado
					 if("S".equals(rset.getString("LIBERADO")) && !"S".equals(rset.getString("REPROVADO"))){
						 valores.put(rset.getBigDecimal("NUMCONTRATO"), BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRLIBERADO")));
					 }
				 }
			 } finally {
				 NativeSql.releaseResources(queTCSSD);
				 JdbcUtils.closeResultSet(rset);
			 }
		 }
		 return valores;
	 }
	
	
	 /**
	  * Calcula desconto liberado do contrato
	  * @param numContrato
	  * @param jdbcWrapper
	  * @return
	  * @throws Exception
	  */
	 public BigDecimal calculaDescLib(BigDecimal numContrato, JdbcWrapper jdbcWrapper) throws Exception{
		 Map<BigDecimal,BigDecimal> valores = calculaDescLib(Arrays.asList(numContrato), jdbcWrapper);
		 // An empty map means the parameter is off, and the discount is zero.
		 if(valores.isEmpty()){
	 		return BigDecimal.ZERO;
		 }
		 return valores.entrySet().iterator().next().getValue();
	 }
	
	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO)
	throws Exception {
		return calculaParcelasFaturamento(contratoVO, false);
	}

	/* Calcula a quantidade de parcelas a emitir. */
	public BigDecimal calculaParcelasFaturamento(DynamicVO contratoVO, boolean ignorarDesdobramentoNegativo)
	  throws Exception
	{
		java.sql.Timestamp vencimento = null;
		int diaPag = contratoVO.asInt("DIAPAG");
		
		/* Se "DIAPAG" não vazio, de acordo com ele e data de referencia, caso contrario, DTVENCTO */
		if (diaPag != 0) {
			/* Dia 28 p/ fevereiro (mes apenas). */
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			int mes = cal.get(Calendar.MONTH);
			// In February a payment day above 28 becomes 28.
			if (mes == Calendar.FEBRUARY && diaPag > 28)
				diaPag = 28;
			
			cal.set(Calendar.DAY_OF_MONTH, diaPag);
			vencimento = new java.sql.Timestamp(cal.getTimeInMillis());
		} else {
			vencimento = contratoVO.asTimestamp("DTVENCTO");	
		}
		
		// No payment day and no DTVENCTO means the installment count cannot be determined.
		if(vencimento == null){
			return null;
		}
		
		Timestamp dtIni = null;
		Timestamp dtFin = null;
		String where = "this.NUMCONTRATO = ? and this.DTVENC >= ? and this.DTVENC <= ? and this.PROVISAO = 'S' and this.DESDOBDUPL = 'T'";
		
		/* Caso contrato seja livre, a data inicial será a da proxima data de faturamento,
		caso contrario, a data inicial será o inicio da data do vencimento (mes), e seguindo ate o fim */
		if("L".equals(contratoVO.asString("TIPO"))){
			dtIni = contratoVO.asTimestamp("DTREFPROXFAT");
			dtFin = contratoVO.asTimestamp("DTTERMINO");
		}else{
			dtIni = new Timestamp(TimeUtils.getMonthStart(vencimento.getTime()));
			dtFin = new Timestamp(TimeUtils.getMonthEnd(vencimento.getTime()));
		}
		
		Collection<?> financeiros  = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", where, new Object[]{contratoVO.asBigDecimalOrZero("NUMCONTRATO"), dtIni, dtFin}));
		if(!financeiros.isEmpty()){
			// Only the first provisional financial record the finder returns is used.
			DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
			try{
				
				// An already settled installment (DHBAIXA set) is returned negated unless the
				// caller asks to ignore that. An unparsable DESDOBRAMENTO falls through and yields
				// null.
				if (finVO.getProperty("DHBAIXA") == null || ignorarDesdobramentoNegativo)
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO"));
				else
					return BigDecimalUtil.valueOf(finVO.asString("DESDOBRAMENTO")).multiply(BigDecimal.valueOf(-1));
			}catch(Exception ignored){}
		}
		
		return null;
			
	}

	/* Calcula quantidade de parcelas a gerar para financeiros previstos (TGFFIN). */
	public BigDecimal calculaQtdGerarPrev(BigDecimal numContrato, JdbcWrapper jdbcWrapper)
			throws Exception {

		NativeSql quelTGFFIN = new NativeSql(jdbcWrapper);
		quelTGFFIN.loadSql(FaturamentoContratosServicosHelper.class, "quelTGFFIN.sql");
		quelTGFFIN.setNamedParameter("NUMCONTRATO", numContrato);

		ResultSet rset = null;
		try{
			
			rset = quelTGFFIN.executeQuery();
			// No row or a null QTDPREV both give zero.
			if(rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDPREV"));
			}
		} finally {
			NativeSql.releaseResources(quelTGFFIN);
			JdbcUtils.closeResultSet(rset);
		}

		return BigDecimal.ZERO;
	}

	
	/* Calcula a data de vencimento para o contrato livre. */
	public Timestamp calculaVencimentoLivre(DynamicVO contratoVO) throws Exception {
		Calendar cal = new GregorianCalendar();
		cal.setTime(contratoVO.asTimestamp("DTREFPROXFAT"));
		// The due date is DTREFPROXFAT plus PRAZOVENCTO days, rolling into the next month when
		// needed; the 25th plus 10 days lands in the following month.
		cal.add(Calendar.DAY_OF_MONTH, contratoVO.asInt("PRAZOVENCTO"));
		return new Timestamp(cal.getTimeInMillis());
	}

	
	/* Calcula a data de vencimento para o contrato mensal. */
	public Timestamp calculaVencimento(int diaPag, int prazo, BigDecimal codParc, String diaUtil)
			throws Exception {
		Timestamp result = null;
		// Sem dia de pagamento: vencimento pelo prazo contado do início do mês de referência
		if (diaPag == 0) {
			// With no payment day, the due date is the start of the reference month plus prazo
			// days. For example, a prazo of 10 gives the 11th before adjustment.
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(
					cfg.dtRef.getTime()), prazo, Calendar.DAY_OF_MONTH)) , codParc, false);
		} else if ("N".equals(diaUtil) ){
			Calendar cal = new GregorianCalendar();
			cal.setTime(cfg.dtRef);
			// Day 31 means the last day of the month, for example the 30th in April.
			if (diaPag == 31) {
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else {
				/* Dia 28 p/ fevereiro (mes apenas). */
				int dia = diaPag;
				int mes = cal.get(Calendar.MONTH);
				// In February any day above 28 becomes 28, even in a leap year.
				if (mes == Calendar.FEBRUARY && dia > 28)
					dia = 28;
				
				cal.set(Calendar.DAY_OF_MONTH, dia);
			}
			result = FeriadoUtil.vencimentoParaSegunda(new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())), codParc, false);
		} else {
			Timestamp dtVenc = null;

			// A zero-date dtFat counts as absent, so counting starts at the start of the reference
			// month.
			if (cfg.dtFat != null && cfg.dtFat.getTime() != TimeUtils.getZeroDate()) {
				dtVenc = new Timestamp(cfg.dtFat.getTime());
			} else {
				dtVenc = new Timestamp(TimeUtils.getMonthStart(cfg.dtRef.getTime()));
			}

			int qtdDias = 0;

			//Irá calcular o vencimento tendo em consideração o dia de vencimento (diaPag) e dias uteis.
			dtVenc = new Timestamp(TimeUtils.add(dtVenc.getTime(), 1, Calendar.DAY_OF_MONTH));
			result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc,true);

			// Walks diaPag adjusted days, each one starting the day after the previous result. The
			// due date is the diaPag-th day returned by vencimentoParaSegunda.
			while(qtdDias < diaPag){
				result = FeriadoUtil.vencimentoParaSegunda(dtVenc, codParc,true);
				qtdDias++;
				dtVenc = new Timestamp(TimeUtils.add(result.getTime(), 1, Calendar.DAY_OF_MONTH));
			}

		}
		return result;
	}

 	@SuppressWarnings("unchecked")
 	public DadosProRata calcularProRata(BigDecimal numContrato, BigDecimal codServ) throws Exception {

		DadosProRata dados = new DadosProRata();

        // The end of the period is pushed to the end of its day so that installations on the last
        // day still match.
        final Timestamp dtFim = new Timestamp(TimeUtils.getDayEnd(this.cfg.dtFim.getTime()));
 		
 		JapeSession.SessionHandle hnd = null;
 		JdbcWrapper jdbcWrapper = null;
 		
        try {
        	
        	hnd = JapeSession.open();
        	// This session does not reuse the current JDBC connection. Both the wrapper and the
        	// session are closed in the finally block.
        	hnd.setReuseJDBCConnection(false);
        	
         	jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         	
         	NativeSql queTCSPRE = new NativeSql(jdbcWrapper);
         	queTCSPRE.loadSql(FaturamentoContratosServicosHelper.class, "queTCSPRE.sql");
         	queTCSPRE.setNamedParameter("NUMCONTRATO", numContrato);
         	queTCSPRE.setNamedParameter("DATFIM", dtFim);

        	final StringBuffer whereQueTCSCVE = new StringBuffer();
        	whereQueTCSCVE.append("this.NUMCONTRATO = ? ");
        	// CODSERV is bound twice; a codServ of zero selects every service of the contract.
        	whereQueTCSCVE.append("AND (? = 0 OR this.CODSERV = ?) ");
        	whereQueTCSCVE.append("AND this.DTINSTAL IS NOT NULL ");
        	whereQueTCSCVE.append("AND this.DTINSTAL <= ? ");
        	// Only vehicles that overlap the period qualify: installed by its end and not
        	// uninstalled before its start.
        	whereQueTCSCVE.append("AND (this.DTDESINSTAL IS NULL OR this.DTDESINSTAL >= ?) ");
        	
        	final FinderWrapper finder = new FinderWrapper("ContratoVeiculo", whereQueTCSCVE.toString(),
        			new Object[]{numContrato, codServ, codServ, dtFim, this.cfg.dtIni});
        	
        	finder.setOrderBy("this.DTINSTAL");

        	Collection<?> contratosVeiculos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        	final Calendar cal = new GregorianCalendar();
        	
        	for(Iterator<?> ite = contratosVeiculos.iterator();ite.hasNext();) {
        		DynamicVO contratoVeiculoVO = (DynamicVO) ite.next();
        		
        		queTCSPRE.setNamedParameter("CODPROD", contratoVeiculoVO.asBigDecimal("CODSERV"));
        		ResultSet rset = null;
        		
        		try {
        			
        			rset = queTCSPRE.executeQuery();
        			
        			double valor = 0;
        			
        			if (rset.next()) {
        				valor = rset.getDouble("VALOR");
        			}
        			
        			final Timestamp dtInstal = ((contratoVeiculoVO.getProperty("DTINSTAL")==null)
        					? null
        					: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTINSTAL").getTime())));
        			
        			// A vehicle installed on or before the period start is charged the full VALOR
        			// and counted as complete.
        			if (dtInstal != null && dtInstal.getTime() > this.cfg.dtIni.getTime()) {
        				cal.setTimeInMillis(dtInstal.getTime());
        				
        				final int dia = cal.get(Calendar.DAY_OF_MONTH);
        				// Days left in a 30-day month, counted from the installation day.
        				// Installing on day 10 with VALOR 300 adds 300/30*20 = 200.00; installing
        				// on day 30 or 31 adds nothing and is not counted.
        				final int diasRestantes = BigDecimal.ZERO.intValue() + 30 - dia;
        				
        				if (dia < 30) {
        					if (diasRestantes >= 30) {
        						++dados.contCompleto;
        						dados.vlrTotal += valor;
        					} else { 
        						++dados.contInstal;
        						
        						dados.vlrTotal += BigDecimalUtil.getRoundedDouble(valor/30*diasRestantes,2);
        					}
        				}
        			} else { 
        				++dados.contCompleto;
                    	dados.vlrTotal += valor;
        			}

        			final Timestamp dtDesinstal = ((contratoVeiculoVO.getProperty("DTDESINSTAL")==null)
        					? null
        					: new Timestamp(TimeUtils.clearTime(contratoVeiculoVO.asTimestamp("DTDESINSTAL").getTime())));
        			
        			// Uninstalling before the period end subtracts the unused days: uninstalling
        			// on day 20 with VALOR 300 subtracts 300/30*10 = 100.00. It is always counted,
        			// but day 30 or 31 subtracts nothing.
        			if (dtDesinstal != null && dtDesinstal.getTime() < this.cfg.dtFim.getTime()) {
        				cal.setTimeInMillis(dtDesinstal.getTime());
        				
        				final int dia = cal.get(Calendar.DAY_OF_MONTH);
        				
        				++dados.contDesinstal;
        				
        				if (dia < 30) {
        					final int diasRestantes = BigDecimal.ZERO.intValue() + 30 - dia;
        					
        					dados.vlrTotal -= BigDecimalUtil.getRoundedDouble(valor/30*diasRestantes,2);
        				}
        			}
        		} finally {
        			NativeSql.releaseResources(queTCSPRE);
        			JdbcUtils.closeResultSet(rset);
        		}
        	}
        } finally {
        	JdbcWrapper.closeSession(jdbcWrapper);
        	JapeSession.close(hnd);
        }
        	
        return dados;
	}
	
	 
	private void validaRefContFat(BigDecimal numContrato, Timestamp dtRefUltFat, String tipo) throws Exception {

		SimpleDateFormat simpleDateFormat   = new SimpleDateFormat("dd/MM/yyyy");

		Date dtRef = this.cfg.dtRef;
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTime(dtRef);
		gcalendar.add(Calendar.MONTH, -1);

		Date dtMesAnterior = gcalendar.getTime();

		// Applies only when paramfatContSeq is on, the contract is monthly ("M") and it has a last
		// billed reference.
		if (this.paramfatContSeq) {

			if(!"M".equals(tipo) ){
				return;
			}

			if (dtRefUltFat == null) {
				return;
			}

			// Passes when the last billed reference is on or after the reference date minus one
			// month. A gap of more than one month raises SVC_E00289.
			if (dtMesAnterior.before(dtRefUltFat) || dtMesAnterior.equals(dtRefUltFat)){
				return;
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00289", new Exception("Para o contrato " + numContrato
					+ " existe um período anterior não faturado. Para faturar esta referência, fature antes a referência anterior faltante ou remova este contrato da grade."));

		}
	}
	
	
	/**
	 * Pending financial quantity and value for one partner.
	 */
	private static class FinanceiroInfo {
		BigDecimal vlrFinPend;
		int qtdFinPend;
	}
	
	
	
	/**
	 * Pro-rata result: counts of fully charged, partially installed and uninstalled vehicles, and
	 * the total value after those adjustments.
	 */
	public static final class DadosProRata {
		private int contCompleto = 0;
		private int contDesinstal;
		private int contInstal = 0;
		
		private double vlrTotal;
		
		public DadosProRata() {
			super();
			this.contDesinstal = 0;
			this.vlrTotal = 0;
		}
		
		public int getContCompleto() {
			return this.contCompleto;
		}
		
		public int getContDesinstal() {
			return this.contDesinstal;
		}
		
		public int getContInstal() {
			return this.contInstal;
		}

		public double getVlrTotal() {
			return this.vlrTotal;
		}
	}


}
