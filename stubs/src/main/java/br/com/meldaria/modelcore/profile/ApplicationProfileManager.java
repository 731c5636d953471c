// Stand-in for the ERP platform's application profile manager (company licence check: always refuses, no licence here).
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

/**
 * Knows the application profile of the installation. This installation has no licence data, so no
 * company licence can be confirmed and every check is refused.
 */
public class ApplicationProfileManager {

	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Checks that the company may be used.
	 *
	 * @throws Exception always: when the company is not given, and otherwise because its licence
	 *         cannot be confirmed in this installation.
	 */
	public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		if (codEmp == null) {
			throw new Exception("Empresa não informada: não é possível validar a licença.");
		}
		throw new Exception("Licença da empresa " + codEmp + " não pode ser confirmada: esta instalação não possui licenciamento.");
	}
}
