/*
 * Fills in commission figures on service-order item rows after a find and drops rows that cannot
 * earn commission. beforeFind applies a certification rule to the finder, passes -1 as its maximum
 * results and turns on a session flag. afterResult clears that flag in its finally block, so the
 * two calls bracket one search. For each row, afterResult looks up the executor's seller, cost
 * centre and monthly productivity with one reusable query, cached per executor and month. It then
 * hands the productivity to calculaValorComissao, which prices regular and overtime minutes
 * separately.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ComissaoOSCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * 64 significant digits with HALF_UP bound every multiply and divide below. Without a
	 * MathContext, BigDecimal.divide throws ArithmeticException on a non-terminating quotient,
	 * which division by 6000 can produce.
	 */
	private static final MathContext MATH_CTX = new MathContext( 64, RoundingMode.HALF_UP );

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		CentralCertificacaoUtils.regraCertificacaoComissao(finder, "Centro de Resultado", "Executante",
				"CODCENCUSPAD", true);
		finder.setMaxResults( -1 );
		// Reset to false in the finally block of afterResult.
		JapeSession.putProperty( "os.ignora.finderlisterner.subos", Boolean.TRUE.toString() );
	}

	
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql( jdbc );
			// The same statement runs once per uncached executor and month, with only the two
			// named parameters changed.
			sql.setReuseStatements( true );
			sql.appendSql( " SELECT VEN.CODVEND, VEN.CODCENCUSPAD, CUS.DESCRCENCUS," );
			sql.appendSql( "		(I.INDICE1 * I.INDICE2 * I.INDICE3) AS PRODUTIVIDADE" );
			sql.appendSql( " FROM TSIUSU USU" );
			// The user must be linked to a partner (CODPARC > 0) that has a seller whose default
			// cost centre exists, or no row comes back.
			sql.appendSql( " INNER JOIN TGFVEN VEN ON (USU.CODPARC = VEN.CODPARC AND USU.CODPARC > 0)" );
			sql.appendSql( " INNER JOIN TSICUS CUS ON (VEN.CODCENCUSPAD = CUS.CODCENCUS)" );
			// The left join keeps the seller row when the month has no index row; PRODUTIVIDADE is
			// then null, becomes zero below, and the item is removed.
			sql.appendSql( " LEFT JOIN TCSIE I ON (I.CODVEND = VEN.CODVEND AND I.REFERENCIA = :REF)" );
			sql.appendSql( " WHERE USU.CODUSU = :CODEXEC" );
			
			//Classe interna utilizada apenas para guardar dados do vendedor
			class DadosVendedor {
				BigDecimal codigoVendedor = null;
				BigDecimal codigoCentroCusto = null;
				String descricaoCentroCusto = null;
				BigDecimal produtividade = BigDecimal.ZERO;
			}
			
			// A null value records that no seller was found, so later items with the same key skip
			// the query too.
			Map<String, DadosVendedor> executantesProcessados = new HashMap<>();
			
			Iterator ite = result.iterator();
			
			while( ite.hasNext() ) {
				DynamicVO itemOsVO = (DynamicVO)ite.next();
				ResultSet rset = null;
				
				BigDecimal codigoExecutante = itemOsVO.asBigDecimal( "CODUSU" );
				Timestamp referencia = itemOsVO.asTimestamp( "INICEXEC" ); 
				// Truncating to the month start lets items of one executor started on different
				// days of the same month share a key and one query result.
				referencia = new Timestamp( TimeUtils.getMonthStart( referencia.getTime() ) );
				
				String key = codigoExecutante + ":" + referencia;
				
				try {
					DadosVendedor vend = null;
					
					if( !executantesProcessados.containsKey( key ) ) {
						sql.setNamedParameter( "REF", referencia );
						sql.setNamedParameter( "CODEXEC", codigoExecutante );
						rset = sql.executeQuery();
						
						if( rset.next()) {
							vend = new DadosVendedor();
							vend.codigoVendedor = rset.getBigDecimal( 1 );
							vend.codigoCentroCusto = rset.getBigDecimal( 2 );
							vend.descricaoCentroCusto = rset.getString( 3 );
							vend.produtividade = BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 4 ) );
						}
						
						executantesProcessados.put( key, vend );
					} else {
						vend = executantesProcessados.get( key );
					}
					
					// Items with no seller or with productivity at or below zero are removed
					// through the iterator, changing the caller's collection in place without
					// breaking the iteration.
					if( vend == null || vend.produtividade.doubleValue() <= 0d ) {
						ite.remove();
					} else {
						itemOsVO.setProperty( "VLRCOMISSAO", calculaValorComissao( itemOsVO, vend.produtividade ) );
						itemOsVO.setProperty( "PRODUTIVIDADE", vend.produtividade );
						itemOsVO.setProperty( "CODVEND", vend.codigoVendedor );
						itemOsVO.setProperty( "CODCENCUSPAD", vend.codigoCentroCusto );
						itemOsVO.setProperty( "DESCRCENCUS", vend.descricaoCentroCusto );
					}
				} finally {
					if ( rset != null ) 
						rset.close();
				}
			}
		} finally {
			JapeSession.putProperty( "os.ignora.finderlisterner.subos", Boolean.FALSE );
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * For each kind, net minutes (worked minus the two bonus fields) are multiplied by the hourly
	 * value and the productivity, divided by 6000 and rounded to two places. Example: QTDHORA 130,
	 * bonus fields 0, VLRHORACOM 40, productivity 100 gives 90 × 40 × 100 / 6000 = 60.00.
	 */
	private BigDecimal calculaValorComissao(DynamicVO itemOsVO, BigDecimal produtividade) {
		int qtdHoras = itemOsVO.asInt( "QTDHORA" );
		int qtdHorasBonif = itemOsVO.asInt( "QTDHORABONIF" );
		int qtdHorasComBonif = itemOsVO.asInt( "QTDHORACOMBONIF" );
		
		// Reads the int as HHMM: 130 becomes 1 × 60 + 30 = 90 minutes.
		qtdHoras = (( qtdHoras / 100 ) * 60) + ( qtdHoras % 100 );
		qtdHorasBonif = (( qtdHorasBonif / 100 ) * 60) + ( qtdHorasBonif % 100 );
		qtdHorasComBonif = (( qtdHorasComBonif / 100 ) * 60) + ( qtdHorasComBonif % 100 );
		
		BigDecimal horasTotais = BigDecimal.valueOf( qtdHoras - qtdHorasBonif - qtdHorasComBonif );
		
		BigDecimal vlrComissao = horasTotais
									.multiply( itemOsVO.asBigDecimalOrZero( "VLRHORACOM" ) , MATH_CTX )
									.multiply( produtividade, MATH_CTX )
									.divide( BigDecimal.valueOf( 6000l ), MATH_CTX );
		
		// Each part is rounded before the sum, so the total can differ by a cent from rounding the
		// unrounded sum.
		vlrComissao = BigDecimalUtil.getRounded( vlrComissao, 2 );
		
		int qtdHorasExt = itemOsVO.asInt( "QTDHORAEXT" );
		int qtdHorasExtBonif = itemOsVO.asInt( "QTDHORAEXTBONIF" );
		int qtdHorasExtComBonif = itemOsVO.asInt( "QTDHORAEXTCOMBONIF" );
		
		qtdHorasExt = (( qtdHorasExt / 100 ) * 60) + ( qtdHorasExt % 100 );
		qtdHorasExtBonif = (( qtdHorasExtBonif / 100 ) * 60) + ( qtdHorasExtBonif % 100 );
		qtdHorasExtComBonif = (( qtdHorasExtComBonif / 100 ) * 60) + ( qtdHorasExtComBonif % 100 );
		
		BigDecimal horasExtrasTotais = BigDecimal.valueOf( qtdHorasExt - qtdHorasExtBonif - qtdHorasExtComBonif );
		
		BigDecimal vlrComissaoHraExt = horasExtrasTotais
										.multiply( itemOsVO.asBigDecimalOrZero( "VLRHORAEXTCOM" ), MATH_CTX )
										.multiply( produtividade, MATH_CTX )
										.divide( BigDecimal.valueOf( 6000l ), MATH_CTX );
		
		vlrComissaoHraExt = BigDecimalUtil.getRounded( vlrComissaoHraExt, 2 );
		
		return vlrComissao.add( vlrComissaoHraExt );
	}
}
