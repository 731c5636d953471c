/*
 * Fills in the computed VALOR and DTVENCTO of each additional-installment record as it loads.
 * beforeLoadRecord fetches the record's ItemParcelaAdicional rows by contract and sequence. Each
 * item is priced from its own VALOR or from the contract's latest PrecoContrato rows up to the
 * reference date, prorated when flagged, and the results are summed. The due date comes from
 * FaturamentoContratosServicosHelper, configured from the DTREF, DTFAT and CODTIPOPER session
 * properties read under PROPERTY_PREFIX.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;

public class FaturamentoParcAdicionaisCRUDListener extends CRUDServiceListenerAdapter {

	private static final String PROPERTY_PREFIX = "br.com.meldaria.mgeos.rotinas.faturamentoparcadicionais.";		
	/**
	 * All divisions below use 64 significant digits with HALF_UP rounding, so quotients such as
	 * 365/12 keep their precision before they are summed.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	@Override
	public void beforeLoadRecord( DynamicVO vo ) throws Exception {		
		
		//Obtem a data de referencia para o choose do preco contrato
		String datRefStr = getStringProperty("DTREF");		
		// An absent or empty DTREF falls back to TimeUtils' zero date instead of null, so the
		// price subquery always gets a bound date parameter.
		Timestamp dtRef = ( StringUtils.getEmptyAsNull( datRefStr ) == null ? new Timestamp( TimeUtils.getZeroDate() ) : TimeUtils.toTimestamp( datRefStr ) );		
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade() ;

		BigDecimal numContrato = vo.asBigDecimal("NUMCONTRATO");
		// Items are matched on both NUMCONTRATO and SEQUENCIA of the loaded record; with no items
		// the loop is skipped and VALOR ends up zero.
		Collection<DynamicVO> itensParcelas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemParcelaAdicional", "this.NUMCONTRATO = ? AND this.SEQUENCIA = ?", new Object[] {numContrato, vo.asBigDecimal("SEQUENCIA")}));
		BigDecimal valor = BigDecimal.ZERO;
				
		
		for (DynamicVO pitVO : itensParcelas) {
			
			BigDecimal dividendo = null;			 
			
			// A null VLRIGUALPARC or "N" uses the item's own VALOR; any other value prices the
			// item from the contract's price table instead.
			if(pitVO.getProperty("VLRIGUALPARC") != null && !"N".equals(pitVO.asString("VLRIGUALPARC"))){
				// The subquery keeps, for each product, only rows at the newest REFERENCIA that is
				// not after dtRef.
				StringBuffer where = new StringBuffer();
				where.append("this.NUMCONTRATO = ? ");
				where.append("AND this.REFERENCIA = (SELECT MAX(P.REFERENCIA) ");
				where.append("                         FROM TCSPRE P ");
				where.append("                        WHERE P.NUMCONTRATO = this.NUMCONTRATO ");
				where.append("\t\t\t\t\t        AND this.CODPROD = P.CODPROD ");
				where.append("\t                        AND P.REFERENCIA <= ?) ");
				
				
				dividendo = BigDecimal.ZERO;
				Collection<DynamicVO> precos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PrecoContrato", where.toString(), new Object[]{numContrato,dtRef}));
				for(DynamicVO precoVO : precos){
					// Every matching price row, across all of the contract's products, is
					// multiplied by this item's QUANTIDADE; prices 10 and 20 with quantity 3 give
					// 90.
					dividendo = dividendo.add(precoVO.asBigDecimalOrZero("VALOR").multiply( pitVO.asBigDecimalOrZero("QUANTIDADE") ));
				}				
			}
			else{
				dividendo = pitVO.asBigDecimalOrZero("VALOR").multiply( pitVO.asBigDecimalOrZero("QUANTIDADE") );
			}
			
			
			BigDecimal divisor1 = BigDecimal.ONE;
			// Day count between the record's REFERENCIA and the contract's DTCONTRATO; proration
			// applies only when PARCPROP is "S" and this count is positive, otherwise both
			// divisors stay 1.
			int dias = TimeUtils.getDifference(vo.asTimestamp("REFERENCIA"), pitVO.asTimestamp("Contrato.DTCONTRATO"), false);
			
			if("S".equals(pitVO.asString("PARCPROP")) && dias > 0){
				String periodicidade = vo.asString("PERIODICIDADE"); 
				
				if("P".equals(periodicidade)){
					divisor1 = BigDecimal.ONE;
				}else if("M".equals(periodicidade)){
					divisor1 = BigDecimal.ONE;
				}else if("B".equals(periodicidade)){
					divisor1 = BigDecimal.valueOf(2);
				}else if("T".equals(periodicidade)){
					divisor1 = BigDecimal.valueOf(3);
				}else if("Q".equals(periodicidade)){
					divisor1 = BigDecimal.valueOf(4);
				}else if("S".equals(periodicidade)){
					divisor1 = BigDecimal.valueOf(6);
				}else{
					divisor1 = BigDecimal.valueOf(12);
				}
			}			
			
			BigDecimal divisor2 = BigDecimal.ONE;
			if("S".equals(pitVO.asString("PARCPROP")) && dias > 0){
				// divisor2 is (365/12)/dias, so dividing by it scales by dias/30.4167; with
				// dividendo 300, periodicity M and dias 15, the item adds 300 / 1 / 2.0278 ≈
				// 147.95.
				divisor2 = BigDecimal.valueOf(365).divide( BigDecimal.valueOf(12), mathCtx);
				divisor2 = divisor2.divide( BigDecimal.valueOf(dias), mathCtx);
			}
			
			valor = valor.add( dividendo.divide(divisor1, mathCtx).divide(divisor2, mathCtx) );
			
		}
		
		vo.setProperty("VALOR",	valor);	
		
		
		// A new helper and configuration are built on every record load; the due date uses the
		// record's DIAPAG and VENCTO plus the contract's CODPARC and DIAUTIL.
		FaturamentoContratosServicosHelper helper = new FaturamentoContratosServicosHelper();
		helper.setConfiguracao(this.getConfiguracaoFaturamento());
		vo.setProperty("DTVENCTO",	helper.calculaVencimento(vo.asInt("DIAPAG"), 
				vo.asInt("VENCTO"), 
				vo.asBigDecimal("Contrato.CODPARC"), 
				vo.asString("Contrato.DIAUTIL")));	
		
	}
	
	/**
	 * Builds the billing configuration from the screen's session properties; empty dates become
	 * the zero date and an empty CODTIPOPER becomes zero, so none of the three is null.
	 */
	private FaturamentoContratosServicosHelper.ConfiguracaoFaturamento getConfiguracaoFaturamento() throws Exception {
		
		
		//Obtem os parametros da rotina
		String datRefStr    	= getStringProperty("DTREF");
		String datFatStr   	    = getStringProperty("DTFAT");
		String codTipOperStr    = getStringProperty("CODTIPOPER");
		
		//Convesao dos valores
		Timestamp    dtRef  	   = ( StringUtils.getEmptyAsNull( datRefStr     ) == null ? new Timestamp( TimeUtils.getZeroDate() ) : TimeUtils.toTimestamp( datRefStr ) );
		Timestamp    dtFat  	   = ( StringUtils.getEmptyAsNull( datFatStr     ) == null ? new Timestamp( TimeUtils.getZeroDate() ) : TimeUtils.toTimestamp( datFatStr ) );			
		BigDecimal   codTipOper     = ( StringUtils.getEmptyAsNull( codTipOperStr ) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf( codTipOperStr ) );			 			
		
		FaturamentoContratosServicosHelper.ConfiguracaoFaturamento cfg = new FaturamentoContratosServicosHelper.ConfiguracaoFaturamento();			
		cfg.setDtRef(dtRef);
		cfg.setDtFat(dtFat);
		cfg.setCodTipOper(codTipOper);
		
		return cfg;
		
	}
	
	/**
	 * Obtem o parametro a partir da propriedade de sessao específica da rotina
	 */
	private String getStringProperty(String property) {		
		// Keys are PROPERTY_PREFIX plus the short name, such as DTREF; empty strings come back as
		// null.
		return StringUtils.getEmptyAsNull( (String)JapeSession.getProperty(PROPERTY_PREFIX + property) );
	}

}
