// Stand-in for the ERP platform's rules bus of the note centre (state and outcome of one note operation).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Carries one operation of the note centre (insert/change of a header or items, confirmation):
 * the entity state worked on, the keys touched, and what the operation asks of the user afterwards
 * (approvals, prints, messages). The rules file names the operation's rule set; this installation
 * runs the plain operation without extra rules.
 */
public class BarramentoRegra {

	/**
	 * The keys of the records an operation created or changed.
	 */
	public static class DadosBarramento {

		private final Collection<EntityPrimaryKey> pksEnvolvidas = new ArrayList<EntityPrimaryKey>();
		private final Collection<String> mensagens = new ArrayList<String>();

		public Collection<EntityPrimaryKey> getPksEnvolvidas() {
			return pksEnvolvidas;
		}

		public Collection<String> getMensagens() {
			return mensagens;
		}
	}

	private final Class<?> origem;
	private final String arquivoRegras;
	private final AuthenticationInfo authInfo;
	private PrePersistEntityState state;
	private final DadosBarramento dadosBarramento = new DadosBarramento();
	private final Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
	private final Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();

	private final java.util.List<String> regras = new java.util.ArrayList<String>();

	private BarramentoRegra(Class<?> origem, String arquivoRegras, AuthenticationInfo authInfo) {
		this.origem = origem;
		this.arquivoRegras = arquivoRegras;
		this.authInfo = authInfo;
		lerRegras();
	}

	/**
	 * Reads the names of the rules ({@code <regras><regra nome="..."/>...</regras>}) from the rules
	 * file beside the origin class; an operation without rules file has no rules.
	 */
	private void lerRegras() {
		if (origem == null || arquivoRegras == null) {
			return;
		}
		try (java.io.InputStream in = origem.getResourceAsStream(arquivoRegras)) {
			if (in == null) {
				return;
			}
			org.jdom.Element raiz = new org.jdom.input.SAXBuilder().build(in).getRootElement();
			for (Object o : raiz.getChildren("regra")) {
				regras.add(((org.jdom.Element) o).getAttributeValue("nome"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Arquivo de regras " + arquivoRegras + " inválido: " + e.getMessage(), e);
		}
	}

	/** @return the names of the rules of the operation, in the order of its rules file. */
	public java.util.List<String> getRegras() {
		return regras;
	}

	/**
	 * @param origem the class beside which the rules file lies
	 * @param arquivoRegras the rules file of the operation
	 * @param authInfo the user running the operation
	 */
	public static BarramentoRegra build(Class<?> origem, String arquivoRegras, AuthenticationInfo authInfo) {
		return new BarramentoRegra(origem, arquivoRegras, authInfo);
	}

	/** @return the entity state the operation worked on. */
	public PrePersistEntityState getState() {
		return state;
	}

	public void setState(PrePersistEntityState state) {
		this.state = state;
	}

	public DadosBarramento getDadosBarramento() {
		return dadosBarramento;
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return impressoesSolicitadas;
	}

	/** @return the messages the operation left for the user. */
	public Collection<String> getMensagens() {
		return dadosBarramento.getMensagens();
	}

	/** @return an attribute set by the operation's rules: none are run here, so null. */
	public Object getAttribute(String nome) {
		return null;
	}
}
