// Stand-in for the ERP platform's application profile manager (company licence check).
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Knows the application profile of the installation. Here the profile has no per-company licence
 * limits, so a company is valid for use as soon as it is registered (TSIEMP).
 */
public class ApplicationProfileManager {

	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Checks that the company may be used.
	 *
	 * @throws Exception when the company is not given or not registered.
	 */
	public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		if (codEmp == null) {
			throw new Exception("Empresa não informada: não é possível validar a licença.");
		}
		Connection conn = jdbc.getConnection();
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM TSIEMP WHERE CODEMP = ?")) {
			ps.setBigDecimal(1, codEmp);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new Exception("Empresa " + codEmp + " não está cadastrada: não é possível usá-la neste sistema.");
				}
			}
		}
	}
}
