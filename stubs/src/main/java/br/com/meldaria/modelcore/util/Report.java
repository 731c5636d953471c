// Stand-in for the ERP platform's registered report (a compiled JasperReports layout).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * A report of the report registry (NURFE), filled from a JDBC connection or a data source.
 */
public class Report {

	private final BigDecimal nuRfe;
	private final JasperReport jasperReport;

	public Report(BigDecimal nuRfe, JasperReport jasperReport) {
		this.nuRfe = nuRfe;
		this.jasperReport = jasperReport;
	}

	/** @return the report filled by its own query on the connection. */
	public JasperPrint buildJasperPrint(Map params, Connection conn) throws Exception {
		return JasperFillManager.fillReport(jasperReport, parametros(params), conn);
	}

	/** @return the report filled from the data source. */
	public JasperPrint buildJasperPrint(Map params, JRDataSource dataSource) throws Exception {
		return JasperFillManager.fillReport(jasperReport, parametros(params), dataSource);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parametros(Map params) {
		return params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
	}
}
