// Stand-in for the ERP platform's logged-in user of a request (thread-bound).
package br.com.meldaria.modelcore.auth;

import java.io.Serializable;
import java.math.BigDecimal;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Who is logged in: name, user code (CODUSU), group code and the id of the login. The platform
 * binds the user of the running request to the thread; with none bound, {@link #getCurrent()}
 * answers the user configured for this run (system property {@code mgeserv.user}, default 0).
 */
public class AuthenticationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<AuthenticationInfo>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal groupID;
	private final Integer authenticationID;
	private transient Object usuVO;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal groupID, Integer authenticationID) {
		this.name = name;
		this.userID = userID;
		this.groupID = groupID;
		this.authenticationID = authenticationID;
	}

	/** The user of this run, from system property mgeserv.user (CODUSU); name and group from TSIUSU when the user is there. */
	public static AuthenticationInfo forConfiguredUser() {
		BigDecimal codUsu = new BigDecimal(System.getProperty("mgeserv.user", "0").trim());
		String nome = null;
		BigDecimal codGrupo = null;
		try {
			java.sql.Connection con = br.com.meldaria.jape.core.JapeSession.getConnection();
			try (java.sql.PreparedStatement ps = con.prepareStatement("SELECT NOMEUSU, CODGRUPO FROM TSIUSU WHERE CODUSU = ?")) {
				ps.setBigDecimal(1, codUsu);
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						nome = rs.getString(1);
						codGrupo = rs.getBigDecimal(2);
					}
				}
			}
		} catch (Exception e) {
			// No user table yet: the user is known by its code only.
		}
		return new AuthenticationInfo(nome, codUsu, codGrupo, Integer.valueOf(("mgeserv.user:" + codUsu).hashCode()));
	}

	/** Binds the user to the calling thread (null unbinds). */
	public static void setCurrent(AuthenticationInfo auth) {
		if (auth == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(auth);
		}
	}

	public static AuthenticationInfo getCurrent() {
		AuthenticationInfo auth = CURRENT.get();
		if (auth == null) {
			auth = forConfiguredUser();
			CURRENT.set(auth);
		}
		return auth;
	}

	public static AuthenticationInfo getCurrentOrNull() {
		return CURRENT.get();
	}

	public String getName() {
		return name;
	}

	public BigDecimal getUserID() {
		return userID;
	}


	public Integer getAuthenticationID() {
		return authenticationID;
	}

	/** The user's record (entity Usuario) as a DynamicVO, read once. */
	public Object getUsuVO() throws Exception {
		if (usuVO == null) {
			usuVO = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { userID });
		}
		return usuVO;
	}
}
