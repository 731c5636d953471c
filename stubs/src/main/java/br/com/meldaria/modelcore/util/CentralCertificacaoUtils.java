// Stand-in for the ERP platform's certification centre (per-user access rules, kept in table TSIRCE).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access rules of the certification centre: which codes of an instance (PROJETO, Centro de
 * Resultado...) each user may or may not see. A rule (table TSIRCE) allows (PERMITIDO S) or denies (N)
 * one code; the tables that carry the instance hold its code in the rule's column CAMPO. A record
 * passes when its code is not denied and, if the user has allowed codes of that instance, is one of
 * them. A user with no rule on an instance is unrestricted on it. Instance names ignore case.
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

	/** @return the user's allowed (or denied) rules of the instance: a new, modifiable collection. */
	public static Collection<Regra> getRegrasCentral(BigDecimal codUsu, String instancia, boolean permitidas) throws Exception {
		Collection<Regra> regras = new ArrayList<Regra>();
		for (Map<String, Object> linha : AcessoBanco.consulta("SELECT CODIGO FROM TSIRCE WHERE CODUSU = ? AND UPPER(INSTANCIA) = UPPER(?) AND PERMITIDO = ? ORDER BY CODIGO",
				codUsu, instancia, permitidas ? "S" : "N")) {
			regras.add(new Regra(permitidas, (BigDecimal) linha.get("CODIGO")));
		}
		return regras;
	}

	/**
	 * @return the filter of the user's rules on the table, over the table's alias: one condition for
	 *         each instance of the user's rules whose column the table has (records without a code pass);
	 *         empty when there is none.
	 */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) throws Exception {
		return conjunto(tabela, alias, codUsu, true);
	}

	/** @return the filter of the user's rules of the instance on the field of the entity, over alias ("this" when null). */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String instancia, String entidade, String campo, String alias, boolean incluirNulos) throws Exception {
		List<Object> parametros = new ArrayList<Object>();
		String condicao = condicao((alias == null ? "this" : alias) + "." + campo, codUsu, instancia, incluirNulos, parametros);
		return new FiltroCentral(condicao == null ? "" : condicao, parametros);
	}

	/**
	 * Adds the user's rules on the table to the finder; caminho is the path of relations
	 * ("OrdemServico->CabecalhoNota") from the finder's entity to the table's record, empty for the
	 * entity itself. With incluirNulos a record without a related record or code passes.
	 */
	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu, String caminho, boolean incluirNulos) throws Exception {
		if (caminho == null || caminho.trim().length() == 0) {
			FiltroCentral filtro = conjunto(tabela, "this", codUsu, incluirNulos);
			adiciona(finder, filtro.getWhere(), filtro.getParametros());
		} else {
			String[] relacao = caminho(finder.getEntityName(), caminho);
			FiltroCentral filtro = conjunto(tabela, relacao[2], codUsu, incluirNulos);
			adiciona(finder, subconsulta(relacao, filtro, incluirNulos), filtro.getParametros());
		}
	}

	/**
	 * Adds the logged-in user's rules of the instance, on the field of the related entity (a relation
	 * of the finder's entity, or the entity itself), to the finder.
	 */
	public static void regraCertificacaoComissao(FinderWrapper finder, String instancia, String entidade, String campo, boolean incluirNulos) throws Exception {
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		if (entidade == null || entidade.equals(finder.getEntityName())) {
			FiltroCentral filtro = buildRegraCentral(codUsu, instancia, entidade, campo, "this", incluirNulos);
			adiciona(finder, filtro.getWhere(), filtro.getParametros());
		} else {
			String[] relacao = caminho(finder.getEntityName(), entidade);
			FiltroCentral filtro = buildRegraCentral(codUsu, instancia, entidade, campo, relacao[2], incluirNulos);
			adiciona(finder, subconsulta(relacao, filtro, incluirNulos), filtro.getParametros());
		}
	}

	/** Adds the user's rules of a foreign instance, on the finder entity's field holding its code, to the finder. */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String instancia, String campo) throws Exception {
		FiltroCentral filtro = buildRegraCentral(codUsu, instancia, finder.getEntityName(), campo, "this", false);
		adiciona(finder, filtro.getWhere(), filtro.getParametros());
	}

	/** @return whether the user may use the instance's record: its code is not denied and is allowed when any code is. */
	public static boolean verificarRegra(String instancia, BigDecimal codigo, BigDecimal codUsu) throws Exception {
		for (Regra regra : getRegrasCentral(codUsu, instancia, false)) {
			if (codigo != null && regra.codInstPrinc.compareTo(codigo) == 0) {
				return false;
			}
		}
		Collection<Regra> permitidas = getRegrasCentral(codUsu, instancia, true);
		for (Regra regra : permitidas) {
			if (codigo != null && regra.codInstPrinc.compareTo(codigo) == 0) {
				return true;
			}
		}
		return permitidas.isEmpty();
	}

	private static FiltroCentral conjunto(String tabela, String alias, BigDecimal codUsu, boolean incluirNulos) throws Exception {
		List<Object> parametros = new ArrayList<Object>();
		StringBuilder where = new StringBuilder();
		for (Map<String, Object> linha : AcessoBanco.consulta("SELECT DISTINCT UPPER(INSTANCIA) AS INSTANCIA, CAMPO FROM TSIRCE WHERE CODUSU = ? ORDER BY 1", codUsu)) {
			String campo = (String) linha.get("CAMPO");
			if (JapeSession.columnExists(tabela, campo)) {
				String condicao = condicao((alias == null ? tabela : alias) + "." + campo, codUsu, (String) linha.get("INSTANCIA"), incluirNulos, parametros);
				where.append(where.length() == 0 ? "" : " AND ").append(condicao);
			}
		}
		return new FiltroCentral(where.toString(), parametros);
	}

	/** @return the rules of the instance on the column (allowed codes IN, denied codes NOT IN), or null when there are none. */
	private static String condicao(String coluna, BigDecimal codUsu, String instancia, boolean incluirNulos, List<Object> parametros) throws Exception {
		StringBuilder condicao = new StringBuilder();
		for (boolean permitidas : new boolean[] { true, false }) {
			Collection<Regra> regras = getRegrasCentral(codUsu, instancia, permitidas);
			if (regras.isEmpty()) {
				continue;
			}
			condicao.append(condicao.length() == 0 ? "" : " AND ").append(coluna).append(permitidas ? " IN (" : " NOT IN (");
			for (Iterator<Regra> ite = regras.iterator(); ite.hasNext();) {
				parametros.add(ite.next().codInstPrinc);
				condicao.append(ite.hasNext() ? "?, " : "?)");
			}
		}
		if (condicao.length() == 0) {
			return null;
		}
		return incluirNulos ? "(" + coluna + " IS NULL OR (" + condicao + "))" : "(" + condicao + ")";
	}

	/** @return FROM items, join conditions from "this", and the alias of the record at the end of the path of relations. */
	private static String[] caminho(String entidade, String caminho) {
		EntityMetaData md = EntityDefinitions.get(entidade);
		StringBuilder from = new StringBuilder();
		StringBuilder juncoes = new StringBuilder();
		String atual = "this";
		int n = 0;
		for (String nome : caminho.split("->")) {
			EntityMetaData.Relation relacao = md.getRelation(nome.trim());
			if (relacao == null) {
				throw new IllegalArgumentException("Relação " + nome + " não definida para " + md.getName());
			}
			md = EntityDefinitions.get(relacao.getTargetEntity());
			String alias = "RCC" + (++n);
			from.append(from.length() == 0 ? "" : ", ").append(md.getTableName()).append(' ').append(alias);
			for (int i = 0; i < relacao.getLocalFields().length; i++) {
				juncoes.append(juncoes.length() == 0 ? "" : " AND ").append(atual).append('.').append(relacao.getLocalFields()[i])
						.append(" = ").append(alias).append('.').append(relacao.getTargetFields()[i]);
			}
			atual = alias;
		}
		return new String[] { from.toString(), juncoes.toString(), atual };
	}

	/**
	 * @return the condition that the related record meets the filter; with incluirNulos, that no
	 *         related record fails it (so a missing one passes); null when the filter is empty.
	 */
	private static String subconsulta(String[] relacao, FiltroCentral filtro, boolean incluirNulos) {
		if (filtro.getWhere().length() == 0) {
			return null;
		}
		return (incluirNulos ? "NOT EXISTS (SELECT 1 FROM " : "EXISTS (SELECT 1 FROM ") + relacao[0] + " WHERE " + relacao[1]
				+ (incluirNulos ? " AND NOT (" : " AND (") + filtro.getWhere() + "))";
	}

	/** Adds the condition to the finder's where (AND), and its parameters after the finder's arguments. */
	private static void adiciona(FinderWrapper finder, String condicao, Collection parametros) {
		if (condicao == null || condicao.length() == 0) {
			return;
		}
		String where = finder.getWhere();
		finder.setWhere(where == null || where.trim().length() == 0 ? condicao : "(" + where + ") AND " + condicao);
		List<Object> valores = new ArrayList<Object>();
		if (finder.getValues() != null) {
			valores.addAll(Arrays.asList(finder.getValues()));
		}
		valores.addAll(parametros);
		finder.setFinderArguments(valores.toArray());
	}
}
