package br.com.meldaria.mgeserv.model.sla;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ConsultasSqlSla {
	
	/**
	 * listaCampos and where are inserted verbatim into the SQL. numos always takes placeholder 1,
	 * so any placeholders in where are filled from params starting at 2, in order.
	 */
	public static ResultSet consultaSubOSComSLA(String listaCampos, String where, Object[] params, BigDecimal numos, JdbcWrapper jdbc) throws Exception{
		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT ").append(listaCampos);
		sql.append(" FROM TCSITE ITE");
		sql.append(" INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
		sql.append(" LEFT JOIN TCSCOS COS ON (COS.CODCOS = SER.CODCOS)");
		sql.append(" WHERE");
		sql.append(" ITE.NUMOS = ? AND");
		// A non-null where must be a complete condition, because AND is appended after it.
		if (where != null) sql.append(" ").append(where).append(" AND ");

		//O tipo de equipamento (CODCOS) está configurado sem parar o SLA.
		//O apontamento não lançou o TCSRSI.
		//Existe tipo de equipamento (CODCOS) com contrato de SLA para este item.
		//Existe parar SLA para este TCSRSI.
		//É SLA de Entrada        
		//Não existe apontamentos para este SLA - Somente aciones prior. 0 (Considera o SLA da OS)
		sql.append(" (COS.CODCOS IS NULL OR ( nullValue(COS.FECHARSLA ,'N') = 'N' AND nullValue(COS.SUSPENDERSLA ,'N') = 'N')) AND");
		// An item qualifies when it has no TCSRSI of its own but the OS has a TCSRSI with NUMITEM
		// 0, or when it already has a TCSRSI whose TCSRSL has VALORTEMPO greater than 0.
		sql.append(" ((NOT EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI WHERE RSI.NUMOS = ITE.NUMOS AND RSI.NUMITEM = ITE.NUMITEM");
		sql.append(" ) AND");
		sql.append(" EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI WHERE RSI.NUMOS = ITE.NUMOS AND RSI.NUMITEM = 0");
		sql.append(" )) OR");
		//Já existe apontamento
		sql.append(" EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI");
		sql.append("     INNER JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG)"); 
		sql.append("     WHERE");
		sql.append("     RSI.NUMOS = ITE.NUMOS AND");
		sql.append("     RSI.NUMITEM = ITE.NUMITEM AND");
		sql.append("     RSL.VALORTEMPO > 0");
		sql.append(" ))");

		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());
		ps.setBigDecimal(1, numos);

		if (params != null) {
			int p = 2;
			for (int i = 0; i < params.length; i++) {
				ps.setObject(p++, params[i]);

			}
		}

		return ps.executeQuery();
	}

	/**
	 * Same filter as consultaSubOSComSLA, with an extra LEFT JOIN to TCSRSI as RSI2 so RSI2
	 * columns can be listed in listaCampos.
	 */
	public static ResultSet consultaSubOSComSLARsi(String listaCampos, String where, Object[] params, BigDecimal numos, JdbcWrapper jdbc) throws Exception{
		StringBuffer sql = new StringBuffer();

		// Turns on macro translation on the shared wrapper before the statement is prepared. This
		// method never turns it off again.
		jdbc.setTranslateMacros( true );

		sql.append(" SELECT ").append(listaCampos);
		sql.append(" FROM TCSITE ITE");
		sql.append(" INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
		sql.append(" LEFT JOIN TCSCOS COS ON (COS.CODCOS = SER.CODCOS)");
		// Being a LEFT JOIN, an item with several TCSRSI rows appears once per row, and an item
		// with none appears once with RSI2 columns null.
		sql.append(" LEFT JOIN TCSRSI RSI2 ON(ITE.NUMOS = RSI2.NUMOS AND ITE.NUMITEM = RSI2.NUMITEM)");
		sql.append(" WHERE");
		sql.append(" ITE.NUMOS = ? AND");
		if (where != null) sql.append(" ").append(where).append(" AND ");

		//O tipo de equipamento (CODCOS) está configurado sem parar o SLA.
		//O apontamento não lançou o TCSRSI.
		//Existe tipo de equipamento (CODCOS) com contrato de SLA para este item.
		//Existe parar SLA para este TCSRSI.
		//É SLA de Entrada        
		//Não existe apontamentos para este SLA - Somente aciones prior. 0 (Considera o SLA da OS)
		sql.append(" (COS.CODCOS IS NULL OR ( nullValue(COS.FECHARSLA ,'N') = 'N' AND nullValue(COS.SUSPENDERSLA ,'N') = 'N')) AND");
		sql.append(" ((NOT EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI WHERE RSI.NUMOS = ITE.NUMOS AND RSI.NUMITEM = ITE.NUMITEM");
		sql.append(" ) AND");
		sql.append(" EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI WHERE RSI.NUMOS = ITE.NUMOS AND RSI.NUMITEM = 0");
		sql.append(" )) OR");
		//Já existe apontamento
		sql.append(" EXISTS(");
		sql.append("     SELECT 1 FROM TCSRSI RSI");
		sql.append("     INNER JOIN TCSRSL RSL ON (RSL.NUSLA = RSI.NUSLA AND RSL.NUMREG = RSI.NUMREG)"); 
		sql.append("     WHERE");
		sql.append("     RSI.NUMOS = ITE.NUMOS AND");
		sql.append("     RSI.NUMITEM = ITE.NUMITEM AND");
		sql.append("     RSL.VALORTEMPO > 0");
		sql.append(" ))");

		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());
		ps.setBigDecimal(1, numos);

		if (params != null) {
			int p = 2;
			for (int i = 0; i < params.length; i++) {
				ps.setObject(p++, params[i]);

			}
		}

		return ps.executeQuery();
	}

	/**
	 * Defaults to ordering by entry time, newest first.
	 */
	public static ResultSet consultaSubOSFechamentoSLA(String listaCampos, String where, BigDecimal numos, JdbcWrapper jdbc) throws Exception{
		return consultaSubOSFechamentoSLA( listaCampos, where, numos, jdbc, true );
	}

	/**
	 * There is no params argument, so where must not contain placeholders: only the NUMOS
	 * parameter is bound. The INNER JOIN drops items whose service has no CODCOS.
	 */
	public static ResultSet consultaSubOSFechamentoSLA(String listaCampos, String where, BigDecimal numos, JdbcWrapper jdbc, boolean orderByEntrada) throws Exception{
		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT ").append(listaCampos);
		sql.append(" FROM ");
		sql.append(" TCSITE ITE");
		sql.append(" INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
		sql.append(" INNER JOIN TCSCOS COS ON (COS.CODCOS = SER.CODCOS)");
		sql.append(" WHERE");
		sql.append(" ITE.NUMOS = ? AND");
		if (where != null) sql.append(" ").append(where).append(" AND ");
		sql.append(" COS.FECHARSLA IS NOT NULL AND COS.FECHARSLA = 'S'");

		//Com fechar sla (CODCOS - FECHARSLA = 'S')
		if( orderByEntrada ) sql.append(" ORDER BY ITE.DHENTRADA DESC");
		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());
		ps.setBigDecimal(1, numos);

		return ps.executeQuery();
	}

	/**
	 * Only items still without HRFINAL whose CODCOS suspends the SLA, newest entry first. As
	 * above, where must contain no placeholders.
	 */
	public static ResultSet consultaSubOSSuspencaoSLAAberta(String listaCampos, String where, BigDecimal numos, JdbcWrapper jdbc) throws Exception{
		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT ").append(listaCampos);
		sql.append(" FROM TCSITE ITE");
		sql.append(" INNER JOIN TGFPRO SER ON (SER.CODPROD = ITE.CODSERV)");
		sql.append(" INNER JOIN TCSCOS COS ON (COS.CODCOS = SER.CODCOS)");
		sql.append(" WHERE");
		sql.append(" ITE.NUMOS = ? AND");
		sql.append(" ITE.HRFINAL IS NULL AND");
		if (where != null) sql.append(" ").append(where).append(" AND ");
		sql.append(" COS.SUSPENDERSLA IS NOT NULL AND COS.SUSPENDERSLA = 'S'");

		//Com suspender sla (CODCOS - SUSPENDERSLA = 'S') e item ainda sem hora final
		sql.append(" ORDER BY ITE.DHENTRADA DESC");
		PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());
		ps.setBigDecimal(1, numos);

		return ps.executeQuery();
	}

}
