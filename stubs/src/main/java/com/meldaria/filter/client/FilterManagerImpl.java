// Stand-in for the ERP platform's form filter service: each user's saved filters of a form, kept in TSICFG (TIPO 'F').
package com.meldaria.filter.client;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.AcessoBanco;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.StringReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The filters of a form for a user are kept in the per-user configuration TSICFG under the form's
 * name, type 'F', as {@code <filtros ativo="n"><filtro nome=".." expressao=".."/>...</filtros>}: a
 * list (indexes from 0) and the index of the current (active) one. The form is an entity; a filter
 * expression is a where clause over it ({@code this.FIELD}) whose variables are written
 * {@code :NAME}.
 */
public class FilterManagerImpl implements FilterManager {

	private static final Pattern VARIAVEL = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	/** @return the form's entity and its fields (the columns of its table). */
	public FilterEntity getFilterEntity(String form) throws Exception {
		List<String> campos = new ArrayList<String>();
		ResultSet rs = JapeSession.getConnection().getMetaData().getColumns(null, null, EntityDefinitions.get(form).getTableName().toUpperCase(), null);
		try {
			while (rs.next()) {
				campos.add(rs.getString("COLUMN_NAME"));
			}
		} finally {
			rs.close();
		}
		return new FilterEntity(form, campos);
	}

	/** @return the filter at the index, or null when there is none. */
	public Filter getFilter(String form, int index, int codUsu) throws Exception {
		List<?> filtros = ler(form, codUsu).getChildren("filtro");
		if (index < 0 || index >= filtros.size()) {
			return null;
		}
		Element e = (Element) filtros.get(index);
		Filter filter = new Filter(e.getAttributeValue("nome"));
		filter.setExpression(e.getAttributeValue("expressao"));
		return filter;
	}

	/** @return the current filter, or null when none is active. */
	public FilterDescriptor getCurrentFilterDescriptor(String form, int codUsu) throws Exception {
		Element filtros = ler(form, codUsu);
		int ativo = ativo(filtros);
		return ativo < 0 ? null : descritor(filtros, ativo);
	}

	/** @return every filter of the form, in order. */
	public Collection getAllFilters(String form, int codUsu) throws Exception {
		Element filtros = ler(form, codUsu);
		List<FilterDescriptor> result = new ArrayList<FilterDescriptor>();
		for (int i = 0; i < filtros.getChildren("filtro").size(); i++) {
			result.add(descritor(filtros, i));
		}
		return result;
	}

	/** @return the names of the variables of the current filter, in order of appearance (none when no filter is active). */
	public Collection getCurrentFilterVariables(String form, int codUsu) throws Exception {
		Collection<String> nomes = new LinkedHashSet<String>();
		Element filtros = ler(form, codUsu);
		if (ativo(filtros) >= 0) {
			Matcher m = VARIAVEL.matcher(filtro(filtros, ativo(filtros)).getAttributeValue("expressao"));
			while (m.find()) {
				nomes.add(m.group(1));
			}
		}
		return new ArrayList<String>(nomes);
	}

	/** Appends the filter to the form's filters. */
	public FilterDescriptor addFilter(String form, int codUsu, Filter filter) throws Exception {
		Element filtros = ler(form, codUsu);
		Element e = new Element("filtro");
		e.setAttribute("nome", filter.getName());
		e.setAttribute("expressao", filter.getExpression() == null ? "" : filter.getExpression());
		filtros.addContent(e);
		gravar(form, codUsu, filtros);
		return descritor(filtros, filtros.getChildren("filtro").size() - 1);
	}

	/** Changes the filter's name and expression to the values of filterData under "name" and "expression" (others kept). */
	public void alterFilter(String form, int index, int codUsu, Map filterData) throws Exception {
		Element filtros = ler(form, codUsu);
		Element e = filtro(filtros, index);
		if (filterData.get("name") != null) {
			e.setAttribute("nome", filterData.get("name").toString());
		}
		if (filterData.get("expression") != null) {
			e.setAttribute("expressao", filterData.get("expression").toString());
		}
		gravar(form, codUsu, filtros);
	}

	/**
	 * @return the records of the form's entity that the current filter selects (all of them when none
	 *         is active): each variable takes the form's value of that name, or else the next value of
	 *         filterVariables.
	 */
	public Collection applyFilter(String form, int codUsu, HashMap formVariables, ArrayList filterVariables) throws Exception {
		Element filtros = ler(form, codUsu);
		if (ativo(filtros) < 0) {
			return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(form, ""));
		}
		String expressao = filtro(filtros, ativo(filtros)).getAttributeValue("expressao");
		List<Object> valores = new ArrayList<Object>();
		Iterator<?> valoresDoFiltro = filterVariables == null ? new ArrayList<Object>().iterator() : filterVariables.iterator();
		Matcher m = VARIAVEL.matcher(expressao);
		StringBuffer where = new StringBuffer();
		while (m.find()) {
			if (formVariables != null && formVariables.containsKey(m.group(1))) {
				valores.add(formVariables.get(m.group(1)));
			} else if (valoresDoFiltro.hasNext()) {
				valores.add(valoresDoFiltro.next());
			} else {
				throw new IllegalArgumentException("Variável do filtro sem valor: " + m.group(1));
			}
			m.appendReplacement(where, "?");
		}
		m.appendTail(where);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(form, where.toString(), valores.toArray()));
	}

	/** Makes the filter at the index the current one. */
	public void makeActive(String form, int index, int codUsu) throws Exception {
		Element filtros = ler(form, codUsu);
		filtro(filtros, index);
		filtros.setAttribute("ativo", String.valueOf(index));
		gravar(form, codUsu, filtros);
	}

	/** Leaves the form without a current filter. */
	public void desactiveFilter(String form, int codUsu) throws Exception {
		Element filtros = ler(form, codUsu);
		filtros.removeAttribute("ativo");
		gravar(form, codUsu, filtros);
	}

	/** Removes the filter at the index; the current one stays current (none when it is the one removed). */
	public void removeFilter(String form, int index, int codUsu) throws Exception {
		Element filtros = ler(form, codUsu);
		filtros.removeContent(filtro(filtros, index));
		int ativo = ativo(filtros);
		if (ativo == index) {
			filtros.removeAttribute("ativo");
		} else if (ativo > index) {
			filtros.setAttribute("ativo", String.valueOf(ativo - 1));
		}
		gravar(form, codUsu, filtros);
	}

	private static Element ler(String form, int codUsu) throws Exception {
		Object config = AcessoBanco.valor("SELECT CONFIG FROM TSICFG WHERE CHAVE = ? AND TIPO = 'F' AND CODUSU = ?", form, codUsu);
		return config == null ? new Element("filtros") : new SAXBuilder().build(new StringReader(config.toString())).getRootElement();
	}

	private static void gravar(String form, int codUsu, Element filtros) throws Exception {
		String config = new XMLOutputter().outputString(filtros);
		if (AcessoBanco.executa("UPDATE TSICFG SET CONFIG = ? WHERE CHAVE = ? AND TIPO = 'F' AND CODUSU = ?", config, form, codUsu) == 0) {
			AcessoBanco.executa("INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES (?, 'F', ?, ?)", form, codUsu, config);
		}
	}

	private static int ativo(Element filtros) {
		String ativo = filtros.getAttributeValue("ativo");
		return ativo == null ? -1 : Integer.parseInt(ativo);
	}

	private static Element filtro(Element filtros, int index) {
		List<?> lista = filtros.getChildren("filtro");
		if (index < 0 || index >= lista.size()) {
			throw new IllegalArgumentException("Filtro " + index + " não existe.");
		}
		return (Element) lista.get(index);
	}

	private static FilterDescriptor descritor(Element filtros, int index) {
		Element e = filtro(filtros, index);
		return new FilterDescriptor(index, e.getAttributeValue("nome"), e.getAttributeValue("expressao"), index == ativo(filtros));
	}
}
