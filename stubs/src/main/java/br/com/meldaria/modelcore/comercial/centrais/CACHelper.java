// Stand-in for the ERP platform's note centre (CAC): insert/change of note headers and items, confirmation.
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.FinalWrapper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The note centre's operations on notes (TGFCAB, entity CabecalhoNota) and their items (TGFITE,
 * entity ItemNota). Every change goes through the entities, so their listeners run. Items travel as
 * {@code <itens><item><COLUNA>valor</COLUNA>...</item></itens>}, one child per column.
 */
public class CACHelper {

	private final EntityFacade dwfFacade;

	public CACHelper() {
		this.dwfFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Puts the logged user of the call in the persistence session ("usuario_logado" and the user's
	 * company "emp_usu_logado"), as the note centre's rules read them.
	 */
	public static void setupContext(ServiceContext ctx) throws Exception {
		BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		JapeSessionContext.putProperty("usuario_logado", codUsu);
		Object codEmp = AcessoBanco.valor("SELECT CODEMP FROM TSIUSU WHERE CODUSU = ?", codUsu);
		if (codEmp != null) {
			JapeSessionContext.putProperty("emp_usu_logado", new BigDecimal(codEmp.toString()));
		}
	}

	/**
	 * Writes the keys touched by an operation to the response body:
	 * {@code <resultado><pk><NUNOTA>..</NUNOTA>[<SEQUENCIA>..</SEQUENCIA>]</pk>...</resultado>}, plus its
	 * messages as {@code <mensagem>} elements.
	 */
	public static void montaResultado(BarramentoRegra.DadosBarramento dados, Object dao, ServiceContext ctx) {
		Element resultado = new Element("resultado");
		if (dados != null) {
			for (EntityPrimaryKey pk : dados.getPksEnvolvidas()) {
				Element pkElem = new Element("pk");
				Object[] valores = pk.getValues();
				for (int i = 0; i < valores.length; i++) {
					pkElem.addContent(new Element(i == 0 ? "NUNOTA" : i == 1 ? "SEQUENCIA" : "CHAVE" + i).setText(String.valueOf(valores[i])));
				}
				resultado.addContent(pkElem);
			}
			for (String msg : dados.getMensagens()) {
				resultado.addContent(new Element("mensagem").setText(msg));
			}
		}
		ctx.getBodyElement().addContent(resultado);
	}

	/**
	 * Inserts the header of the state (when it has no entity yet) or saves it into the state's
	 * entity. A new header without NUNOTA gets the next number; STATUSNOTA starts "A" and DTNEG today
	 * when not given.
	 *
	 * @return the rules bus of the operation, holding the state with its entity.
	 */
	public BarramentoRegra incluirAlterarCabecalho(ServiceContext ctx, PrePersistEntityState state) throws Exception {
		BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", ctx == null ? null : (AuthenticationInfo) ctx.getAutentication());
		DynamicVO cabVO = (DynamicVO) state.getNewVO();
		PersistentLocalEntity entity = state.getEntity();
		if (entity == null) {
			if (cabVO.asBigDecimal("NUNOTA") == null) {
				cabVO.setProperty("NUNOTA", AcessoBanco.proximoCodigo("TGFCAB", "NUNOTA"));
			}
			java.util.Set<String> cols = AcessoBanco.colunasEntidade("CabecalhoNota");
			if (cabVO.asString("STATUSNOTA") == null) {
				AcessoBanco.define(cols, cabVO, "STATUSNOTA", "A");
			}
			if (cabVO.asTimestamp("DTNEG") == null) {
				AcessoBanco.define(cols, cabVO, "DTNEG", new Timestamp(System.currentTimeMillis()));
			}
			entity = dwfFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
			state.setEntity(entity);
		} else {
			entity.setValueObject((EntityVO) cabVO);
		}
		barramento.setState(state);
		barramento.getDadosBarramento().getPksEnvolvidas().add(new EntityPrimaryKey(new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		return barramento;
	}

	/**
	 * Inserts or changes the items of the element in note nuNota. An item whose SEQUENCIA exists in
	 * the note is changed; otherwise it is inserted, with the given SEQUENCIA or the next one.
	 *
	 * @param atualizarTotal whether the note's VLRNOTA is then set to the sum of its items (VLRTOT -
	 *            VLRDESC)
	 * @return the keys of the items touched, in element order.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Element itens, boolean atualizarTotal)
			throws Exception {
		BarramentoRegra.DadosBarramento dados = new BarramentoRegra.DadosBarramento();
		Map<String, Integer> tipos = AcessoBanco.tiposColunas("TGFITE");
		for (Iterator<?> ite = itens.getChildren("item").iterator(); ite.hasNext();) {
			Element itemElem = (Element) ite.next();
			BigDecimal sequencia = (BigDecimal) AcessoBanco.converte(itemElem.getChildText("SEQUENCIA"), tipos.get("SEQUENCIA"));
			PersistentLocalEntity itemEntity = null;
			if (sequencia != null && AcessoBanco.valor("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA = ?", nuNota, sequencia) != null) {
				itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequencia });
			}
			DynamicVO itemVO = itemEntity == null ? (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota") : (DynamicVO) itemEntity.getValueObject();
			for (Iterator<?> cols = itemElem.getChildren().iterator(); cols.hasNext();) {
				Element col = (Element) cols.next();
				String nome = col.getName().toUpperCase();
				if (!tipos.containsKey(nome) || "NUNOTA".equals(nome) || "SEQUENCIA".equals(nome)) {
					continue;
				}
				itemVO.setProperty(nome, AcessoBanco.converte(col.getText(), tipos.get(nome)));
			}
			itemVO.setProperty("NUNOTA", nuNota);
			if (itemElem.getChild("VLRTOT") == null && itemVO.asBigDecimal("QTDNEG") != null && itemVO.asBigDecimal("VLRUNIT") != null) {
				// the item's total is its quantity times its unit price when not given
				itemVO.setProperty("VLRTOT", itemVO.asBigDecimal("QTDNEG").multiply(itemVO.asBigDecimal("VLRUNIT")).setScale(2, java.math.RoundingMode.HALF_UP));
			}
			if (itemEntity == null) {
				if (sequencia == null) {
					Object max = AcessoBanco.valor("SELECT MAX(SEQUENCIA) FROM TGFITE WHERE NUNOTA = ?", nuNota);
					sequencia = max == null ? BigDecimal.ONE : new BigDecimal(max.toString()).add(BigDecimal.ONE);
				}
				itemVO.setProperty("SEQUENCIA", sequencia);
				dwfFacade.createEntity("ItemNota", (EntityVO) itemVO);
			} else {
				itemEntity.setValueObject((EntityVO) itemVO);
			}
			dados.getPksEnvolvidas().add(new EntityPrimaryKey(new Object[] { nuNota, sequencia }));
		}
		if (atualizarTotal) {
			atualizarTotalNota(nuNota);
		}
		return dados;
	}

	/**
	 * Inserts the items of the states (those without entity) or saves them into their entities, in note
	 * nuNota; a new item without SEQUENCIA gets the next one.
	 *
	 * @param atualizarTotal whether the note's VLRNOTA is then set to the sum of its items
	 * @return the keys of the items touched, in order.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, ServiceContext ctx, Collection<PrePersistEntityState> itens,
			boolean atualizarTotal) throws Exception {
		BarramentoRegra.DadosBarramento dados = new BarramentoRegra.DadosBarramento();
		for (PrePersistEntityState state : itens) {
			DynamicVO itemVO = state.getNewVO();
			itemVO.setProperty("NUNOTA", nuNota);
			PersistentLocalEntity entity = state.getEntity();
			if (entity == null) {
				if (itemVO.asBigDecimal("SEQUENCIA") == null) {
					Object max = AcessoBanco.valor("SELECT MAX(SEQUENCIA) FROM TGFITE WHERE NUNOTA = ?", nuNota);
					itemVO.setProperty("SEQUENCIA", max == null ? BigDecimal.ONE : new BigDecimal(max.toString()).add(BigDecimal.ONE));
				}
				state.setEntity(dwfFacade.createEntity("ItemNota", (EntityVO) itemVO));
			} else {
				entity.setValueObject((EntityVO) itemVO);
			}
			dados.getPksEnvolvidas().add(new EntityPrimaryKey(new Object[] { nuNota, itemVO.asBigDecimal("SEQUENCIA") }));
		}
		if (atualizarTotal) {
			atualizarTotalNota(nuNota);
		}
		return dados;
	}

	private void atualizarTotalNota(BigDecimal nuNota) throws Exception {
		Object total = AcessoBanco.valor("SELECT SUM(COALESCE(VLRTOT, 0) - COALESCE(VLRDESC, 0)) FROM TGFITE WHERE NUNOTA = ?", nuNota);
		PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		cabVO.setProperty("VLRNOTA", total == null ? BigDecimal.ZERO : new BigDecimal(total.toString()));
		cabEntity.setValueObject((EntityVO) cabVO);
	}

	/**
	 * Inserts or changes items from the request {@code <nota NUNOTA="n"><itens>...</itens></nota>} and
	 * answers with the keys touched.
	 */
	public void incluirAlterarItemNota(ServiceContext ctx) throws Exception {
		Element nota = notaDaRequisicao(ctx);
		BarramentoRegra.DadosBarramento dados = incluirAlterarItem(nuNotaDe(nota), ctx, exigeFilho(nota, "itens"), true);
		montaResultado(dados, null, ctx);
	}

	/**
	 * Removes the items of the request {@code <nota NUNOTA="n"><itens><item><SEQUENCIA>s</SEQUENCIA></item>...</itens></nota>}
	 * and updates the note's total.
	 */
	public void excluirItemNota(ServiceContext ctx) throws Exception {
		Element nota = notaDaRequisicao(ctx);
		BigDecimal nuNota = nuNotaDe(nota);
		for (Iterator<?> ite = exigeFilho(nota, "itens").getChildren("item").iterator(); ite.hasNext();) {
			Element item = (Element) ite.next();
			String seq = item.getChildText("SEQUENCIA");
			if (seq == null || seq.trim().length() == 0) {
				throw new Exception("Item sem SEQUENCIA: não é possível excluí-lo.");
			}
			dwfFacade.removeEntity("ItemNota", new Object[] { nuNota, new BigDecimal(seq.trim()) });
		}
		atualizarTotalNota(nuNota);
	}

	/**
	 * Removes the notes of the request {@code <notas><nota NUNOTA="n"/>...</notas>} (or a single
	 * {@code <nota>}), items first.
	 */
	public void excluirNotas(ServiceContext ctx) throws Exception {
		Element body = ctx.getRequestBody();
		Element notas = body.getChild("notas") != null ? body.getChild("notas") : body;
		List<?> lista = notas.getChildren("nota");
		if (lista.isEmpty()) {
			throw new Exception("Nenhuma nota informada para exclusão.");
		}
		for (Iterator<?> ite = lista.iterator(); ite.hasNext();) {
			BigDecimal nuNota = nuNotaDe((Element) ite.next());
			List<Map<String, Object>> itens = AcessoBanco.consulta("SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = ?", nuNota);
			for (Map<String, Object> item : itens) {
				dwfFacade.removeEntity("ItemNota", new Object[] { nuNota, item.get("SEQUENCIA") });
			}
			dwfFacade.removeEntity("CabecalhoNota", new Object[] { nuNota });
		}
	}

	/**
	 * Starts a new item from its product: the request {@code [<nota NUNOTA="n">]<item><CODPROD>p</CODPROD></item>}
	 * is answered with {@code <item>} holding CODPROD, DESCRPROD and CODVOL of the product (entity
	 * Produto). No price is proposed: the note centre's price and tax rules are not available here.
	 *
	 * @throws Exception when the request has no product or the product does not exist.
	 */
	public void inicializaProdutoItemNota(ServiceContext ctx) throws Exception {
		Element body = ctx.getRequestBody();
		Element item = body.getChild("item") != null ? body.getChild("item") : body.getChild("nota") != null ? body.getChild("nota").getChild("item") : null;
		String codProd = item == null ? null : item.getChildText("CODPROD");
		if (codProd == null || codProd.trim().length() == 0) {
			throw new Exception("Produto (CODPROD) do item não informado na requisição.");
		}
		DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { new BigDecimal(codProd.trim()) });
		Element resposta = new Element("item");
		resposta.addContent(new Element("CODPROD").setText(produtoVO.asBigDecimal("CODPROD").toPlainString()));
		resposta.addContent(new Element("DESCRPROD").setText(produtoVO.asString("DESCRPROD") == null ? "" : produtoVO.asString("DESCRPROD")));
		resposta.addContent(new Element("CODVOL").setText(produtoVO.asString("CODVOL") == null ? "" : produtoVO.asString("CODVOL")));
		ctx.getBodyElement().addContent(resposta);
	}

	/**
	 * Answers the fields of a note item (table TGFITE) as {@code <campos><campo nome="..." tipo="..."
	 * tamanho="..." obrigatorio="S|N"/>...</campos>}, tipo being N (number), D (date) or T (text).
	 */
	public void getInfoCamposItemNota(ServiceContext ctx) throws Exception {
		Element campos = new Element("campos");
		for (Map.Entry<String, int[]> c : AcessoBanco.metadadosColunas("TGFITE").entrySet()) {
			int tipo = c.getValue()[0];
			String letra = tipo == java.sql.Types.NUMERIC || tipo == java.sql.Types.DECIMAL || tipo == java.sql.Types.INTEGER
					|| tipo == java.sql.Types.BIGINT || tipo == java.sql.Types.SMALLINT || tipo == java.sql.Types.DOUBLE ? "N"
							: tipo == java.sql.Types.DATE || tipo == java.sql.Types.TIMESTAMP ? "D" : "T";
			campos.addContent(new Element("campo").setAttribute("nome", c.getKey()).setAttribute("tipo", letra)
					.setAttribute("tamanho", String.valueOf(c.getValue()[1])).setAttribute("obrigatorio", c.getValue()[2] == 0 ? "S" : "N"));
		}
		ctx.getBodyElement().addContent(campos);
	}

	/**
	 * Confirms the note (STATUSNOTA "L").
	 *
	 * @return the confirmed header.
	 */
	public FinalWrapper confirmarNota(BigDecimal nuNota, BarramentoRegra barramento, boolean silencioso) throws Exception {
		return new FinalWrapper<DynamicVO>(ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento));
	}

	/**
	 * Work after a confirmation has been committed (electronic invoice, prints). None of those
	 * services is available here, so nothing is asked of the user.
	 */
	public void processarNotaConfirmada(BigDecimal nuNota, BarramentoRegra barramento, FinalWrapper cabState) throws Exception {
		if (nuNota == null) {
			throw new IllegalArgumentException("Nota não informada.");
		}
	}

	private static Element notaDaRequisicao(ServiceContext ctx) throws Exception {
		Element body = ctx.getRequestBody();
		return "nota".equals(body.getName()) ? body : exigeFilho(body, "nota");
	}

	private static Element exigeFilho(Element pai, String nome) throws Exception {
		Element filho = pai.getChild(nome);
		if (filho == null) {
			throw new Exception("Elemento '" + nome + "' não informado na requisição.");
		}
		return filho;
	}

	private static BigDecimal nuNotaDe(Element nota) throws Exception {
		String nu = nota.getAttributeValue("NUNOTA");
		if (nu == null) {
			nu = nota.getChildText("NUNOTA");
		}
		if (nu == null || nu.trim().length() == 0) {
			throw new Exception("NUNOTA não informado na requisição.");
		}
		return new BigDecimal(nu.trim());
	}
}
