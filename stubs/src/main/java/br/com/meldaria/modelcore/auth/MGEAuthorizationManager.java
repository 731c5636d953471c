// Stand-in for the ERP platform's access-rights manager (rights per screen/routine resource, table TDDPER).
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Answers whether a user may perform an action on a resource. Rights are rows of TDDPER for the
 * user or for the user's group (TSIUSU.CODGRUPO); user 0 is the superuser.
 */
public class MGEAuthorizationManager {

	public static final String SIGLA_INCLUIR = "I";

	public static final String SIGLA_EXCLUIR = "E";

	private static final BigDecimal SUPERUSUARIO = BigDecimal.ZERO;

	/** Whether the user has that action on that resource. */
	public boolean possuiAcesso(String resourceID, String sigla, BigDecimal codUsu) throws Exception {
		return getMGEResourceAuthorization(resourceID, codUsu).hasAuthorization(sigla);
	}

	/** The user's rights on a resource. */
	public static MGEResourceAuthorization getMGEResourceAuthorization(String resourceID, BigDecimal codUsu) throws Exception {
		boolean superUsuario = codUsu != null && codUsu.compareTo(SUPERUSUARIO) == 0;
		Set<String> siglas = new HashSet<String>();
		if (!superUsuario && codUsu != null) {
			Connection con = JapeSession.getConnection();
			String sql = "SELECT PER.ACESSO FROM TDDPER PER WHERE PER.IDACESSO = ? AND (PER.CODUSU = ?"
					+ " OR (PER.CODUSU IS NULL AND PER.CODGRUPO = (SELECT USU.CODGRUPO FROM TSIUSU USU WHERE USU.CODUSU = ?)))";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, resourceID);
				ps.setBigDecimal(2, codUsu);
				ps.setBigDecimal(3, codUsu);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String acesso = rs.getString(1);
						if (acesso != null) {
							for (String s : acesso.split(",")) {
								if (s.trim().length() > 0) {
									siglas.add(s.trim());
								}
							}
						}
					}
				}
			}
		}
		return new MGEResourceAuthorization(resourceID, superUsuario, siglas);
	}

	/** A user's rights on one resource. */
	public static class MGEResourceAuthorization {

		private final String resourceID;
		private final boolean superUsuario;
		private final Set<String> siglas;

		MGEResourceAuthorization(String resourceID, boolean superUsuario, Set<String> siglas) {
			this.resourceID = resourceID;
			this.superUsuario = superUsuario;
			this.siglas = siglas;
		}

		public boolean hasAuthorization(String sigla) {
			return superUsuario || siglas.contains(sigla);
		}

		@Override
		public String toString() {
			return resourceID + siglas;
		}
	}
}
