// Stand-in for the ERP platform's JasperReports helper (delegates to JasperCompileManager).
package com.meldaria.util;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JasperReportsUtils {

    private JasperReportsUtils() {
    }

    public static JasperReport compileReport(JasperDesign design) throws JRException {
        return JasperCompileManager.compileReport(design);
    }
}
