/*
 * Post-processes OS query results according to the nome.tela session property. On the Executadas
 * screen the constructor registers SOLICASSINDIG as a stand-alone column. afterResult then sets it
 * to "N" on every row, totals spent time by category and sends the totals to the client as an
 * event. On other screens each row gets TIPOOS from queConsultaOs.sql, run once for the distinct
 * OS numbers. With agrupar.os set, the result is reduced to one row per OS, and interceptMetadata
 * makes the signed-document status field visible on Executadas.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class OSCRUDListener extends CRUDServiceListenerAdapter {
	
	private static final String FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL = "SOLICASSINDIG";
	private static final String OPCAO_NAO = "N";
	
	/**
	 * standAloneColumns is the inherited list; each instance gets a new list, which holds
	 * SOLICASSINDIG only on Executadas.
	 */
	public OSCRUDListener() {
		standAloneColumns = new ArrayList();
		String tela = (String) JapeSession.getProperty("nome.tela");
		if ("Executadas".equals(tela)) {
			standAloneColumns.add(FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL);
		}
	}

	public void afterResult(Collection pResult) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			int tempoGastoTotal = 0;
			int conform = 0;
			int naoConf = 0;
			int servComplem = 0;
			String tela = (String) JapeSession.getProperty("nome.tela");
			// Grouping is on whenever agrupar.os is present in the session, whatever its value.
			boolean agrupar = JapeSession.getProperty("agrupar.os") != null;

			// Keyed by NUMOS in first-appearance order, so both the grouped output and the IN
			// clause follow the original row order.
			LinkedHashMap<BigDecimal, DynamicVO> uniqueOSs = new LinkedHashMap<>();

			if (pResult != null && !pResult.isEmpty()) {
				Iterator<DynamicVO> ite = pResult.iterator();

				while (ite.hasNext()) {
					DynamicVO itemVO = ite.next();

					if ("Executadas".equals(tela)) {
						itemVO.setAceptTransientProperties(true);
						itemVO.setProperty(FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL, OPCAO_NAO);
						int tempoGasto = itemVO.asInt("TEMPGASTO");
						// Both flags false counts as conforming, RETRABALHO alone as nonconforming
						// and COBRAR alone as complementary; a row with both true adds only to the
						// total.
						if (!itemVO.asBoolean("COBRAR") && !itemVO.asBoolean("RETRABALHO")) {
							conform += tempoGasto;
						} else if (!itemVO.asBoolean("COBRAR") && itemVO.asBoolean("RETRABALHO")) {
							naoConf += tempoGasto;
						} else if (itemVO.asBoolean("COBRAR") && !itemVO.asBoolean("RETRABALHO")) {
							servComplem += tempoGasto;
						}

						tempoGastoTotal += tempoGasto;
					}

					BigDecimal numOs = itemVO.asBigDecimal("NUMOS");
					// The first row of each OS is kept; a later row replaces it only when grouping
					// and its NUMITEM is larger. Rows for OS 10 with items 1, 3, 2 end with item
					// 3: 3 replaces 1, then 2 loses to 3.
					if (!uniqueOSs.containsKey(numOs)) {
						uniqueOSs.put(numOs, itemVO);
						continue;
					}

					if (agrupar) {
						DynamicVO itemAntigo = uniqueOSs.get(numOs);
						if (itemAntigo != null && itemAntigo.asBigDecimal("NUMITEM").compareTo(itemVO.asBigDecimal("NUMITEM")) < 0) {
							uniqueOSs.put(numOs, itemVO);
						}
					}

				}

				if (!"Executadas".equals(tela)) {
					jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbcWrapper.openSession();
					NativeSql query = new NativeSql(jdbcWrapper);
					query.loadSql(this.getClass(), "queConsultaOs.sql");
					if ("ConsultaOs".equals(tela)) {
						query.removeSQLComment("CONSULTA_OS");
					}

					// The ${LISTA_NUMOS} placeholder in the loaded SQL is replaced by an IN clause
					// on OS.NUMOS built from the distinct OS numbers.
					StringUtils.replaceString("${LISTA_NUMOS}", SQLUtils.buildINClauseByValues("OS.NUMOS", uniqueOSs.keySet()), query.getSqlBuf(), true);
					ResultSet resultSet = query.executeQuery();
					Map tipoPorOS = new HashMap();

					// Query resources are released even when reading fails; the JDBC session
					// itself is closed in the outer finally.
					try {
						while (resultSet.next()) {
							tipoPorOS.put(resultSet.getObject("NUMOS"), resultSet.getObject("TIPOOS"));
						}
					} finally {
						NativeSql.releaseResources(query);
					}

					// TIPOOS is set on every original row before grouping, so the rows kept by
					// grouping already carry it; an OS missing from the query result gets null.
					Iterator ite1 = pResult.iterator();

					while (ite1.hasNext()) {
						DynamicVO itemVO = (DynamicVO) ite1.next();
						itemVO.setProperty("TIPOOS", tipoPorOS.get(itemVO.getProperty("NUMOS")));
					}
				}
			}

			if (agrupar) {
				// Removing the collection from itself empties it, and it is then refilled with one
				// row per OS, so the result collection must be mutable.
				pResult.removeAll(pResult);
				pResult.addAll(uniqueOSs.values());
			}

			if ("Executadas".equals(tela)) {
				Element clientCtx = new Element("ctx");
				// Totals are sent even when no rows matched, in which case all four are zero.
				XMLUtils.addAttributeElement(clientCtx, "TEMPOTOTAL", BigDecimal.valueOf((long) tempoGastoTotal));
				XMLUtils.addAttributeElement(clientCtx, "TEMPOCONFORM", BigDecimal.valueOf((long) conform));
				XMLUtils.addAttributeElement(clientCtx, "TEMPONAOCONFORM", BigDecimal.valueOf((long) naoConf));
				XMLUtils.addAttributeElement(clientCtx, "TEMPOSERVCOMP", BigDecimal.valueOf((long) servComplem));
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.event.totatlizador.event", clientCtx);
			}

		} catch (Throwable t) {
			// Any failure, errors included, is rethrown as the registered SVC_E00825 exception
			// with the original as its cause.
			Exception error = (Exception) SKError.registry(TSLevel.ERROR, "SVC_E00825", new Exception());
			error.initCause(t);
			throw error;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}

		}

	}

	/**
	 * On Executadas, looks up the data-dictionary field STATUS of table TSIDAS. If the
	 * ItemOSDocAssinados.DocumentoAssinado entity holds attributes for that field number with a
	 * visivel entry, that entry is set to "S"; otherwise the metadata is returned unchanged.
	 */
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		String tela = (String) JapeSession.getProperty("nome.tela");

		if ("Executadas".equals(tela)) {
			Object[] params = { "TSIDAS", "STATUS" };
			Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

			if (!campos.isEmpty()) {

				CampoVO campoVO = (CampoVO) campos.iterator().next();
				Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("ItemOSDocAssinados.DocumentoAssinado")).getAttributesByField();
				Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());

				if (referenciaAttributes != null) {
					AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
					if (ac != null) {
						ac.setValor("S");
					}
				}
			}
		}

		return dataSetMetadata;
	}

}
