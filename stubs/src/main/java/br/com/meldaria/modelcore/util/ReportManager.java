// Stand-in for the ERP platform's report registry (layouts read from a folder, one <NURFE>.jrxml each).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Gives the registered reports. The layout of report NURFE is the JasperReports file
 * {@code <NURFE>.jrxml} in the folder named by setting {@code mgeserv.reports.dir} (default
 * {@code relatorios}); a report without layout is refused with a clear message.
 */
public class ReportManager {

	private static final ReportManager INSTANCE = new ReportManager();

	public static ReportManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the compiled report.
	 * @throws Exception when the report has no layout file.
	 */
	public Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade) throws Exception {
		File pasta = new File(System.getProperty("mgeserv.reports.dir", "relatorios"));
		File layout = new File(pasta, nuRfe.toPlainString() + ".jrxml");
		if (!layout.isFile()) {
			throw new Exception("Relatório " + nuRfe + " sem modelo de impressão: arquivo " + layout.getPath() + " não encontrado.");
		}
		try (InputStream in = new FileInputStream(layout)) {
			JasperReport report = JasperCompileManager.compileReport(in);
			return new Report(nuRfe, report);
		}
	}
}
