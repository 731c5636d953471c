// Stand-in for the ERP platform's certification centre (per-user access rules; none registered here).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Access rules of the certification centre: which instances (cost centres, projects...) each user
 * may or may not see. No rules are registered in this installation, so every rule set is empty:
 * filters add no restriction and every check passes.
 */
public class CentralCertificacaoUtils {

	/**
	 * One rule: the main instance code it is about, allowed or denied.
	 */
	public static class Regra {

		public final boolean permitido;
		public final BigDecimal codInstPrinc;

		public Regra(boolean permitido, BigDecimal codInstPrinc) {
			this.permitido = permitido;
			this.codInstPrinc = codInstPrinc;
		}
	}

	/**
	 * A filter built from rules: a where clause and its parameters.
	 */
	public static class FiltroCentral {

		private final String where;
		private final Collection parametros;

		public FiltroCentral(String where, Collection parametros) {
			this.where = where;
			this.parametros = parametros;
		}

		public String getWhere() {
			return where;
		}

		/** @return the parameters of the where clause, in order (raw, so any parameter list takes them). */
		public Collection getParametros() {
			return parametros;
		}
	}

	/** @return the user's allowed (or denied) rules of the instance: a new, empty, modifiable collection. */
	public static Collection<Regra> getRegrasCentral(BigDecimal codUsu, String instancia, boolean permitidas) {
		return new ArrayList<Regra>();
	}

	/** @return the filter of the user's rules on the table: empty. */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) {
		return new FiltroCentral("", new ArrayList<Object>());
	}

	/** @return the filter of the user's rules of the instance on the field: empty. */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String instancia, String entidade, String campo, String alias, boolean incluirNulos) {
		return new FiltroCentral("", new ArrayList<Object>());
	}

	/** Adds the user's rules on the table to the finder: there are none, so the finder is unchanged. */
	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu, String caminho, boolean incluirNulos) {
	}

	/** Adds the commission rules of the instance to the finder: there are none. */
	public static void regraCertificacaoComissao(FinderWrapper finder, String instancia, String entidade, String campo, boolean incluirNulos) {
	}

	/** Adds the user's rules of a foreign instance to the finder: there are none. */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String instancia, String campo) {
	}

	/** @return whether the user may use the instance's record: no rule denies it, so true. */
	public static boolean verificarRegra(String instancia, BigDecimal codigo, BigDecimal codUsu) {
		return true;
	}
}
