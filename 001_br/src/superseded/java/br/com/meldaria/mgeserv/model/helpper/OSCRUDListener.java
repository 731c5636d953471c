/*
 * Adds screen-specific behaviour to service order listings, keyed on the session property
 * "nome.tela". On the "Executadas" screen, the constructor registers the SOLICASSINDIG column.
 * afterResult then sets that column to "N" on each row, sums TEMPGASTO into four time totals and
 * sends them to the client as an event, and interceptMetadata makes the STATUS field of the
 * signed-documents entity visible. On any other screen, afterResult runs one query for the
 * distinct NUMOS values and copies each order's TIPOOS onto the rows. Duplicate NUMOS rows are
 * dropped when "agrupar.os" is present in the session.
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
import java.util.Map;

import org.jdom.Element;

public class OSCRUDListener extends CRUDServiceListenerAdapter {
	
	private static final String FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL = "SOLICASSINDIG";
	private static final String OPCAO_NAO = "N";

    public OSCRUDListener()
    {
        super();
        // The list is rebuilt per instance, so it holds the signature column only when the
        // listener is constructed while the session screen is Executadas.
        standAloneColumns = new ArrayList<String>();
        
        // na tela de OS executadas, adiciona a coluna "Assinar Digitalmente"
        if ("Executadas".equals((String) JapeSession.getProperty("nome.tela")))
        	standAloneColumns.add(FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL);
    }

    @Override
    public void afterResult(Collection result) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            int tempoGastoTotal = 0;
            int conform = 0;
            int naoConf = 0;
            int servComplem = 0;

            String tela = (String) JapeSession.getProperty("nome.tela");
            boolean agrupar = JapeSession.getProperty("agrupar.os") != null;

            if (result != null && !result.isEmpty()) {
                Map uniqueOSs = new HashMap();
                Iterator ite = result.iterator();

                while (ite.hasNext()) {
                    DynamicVO itemVO = (DynamicVO) ite.next();

                    // Totals are accumulated before the duplicate check below, so rows later
                    // removed by grouping still count toward the time totals.
                    if ("Executadas".equals(tela)) {
                        itemVO.setAceptTransientProperties(true);
                        itemVO.setProperty(FIELD_NAME_SOLICITAR_ASSINATURA_DIGITAL, OPCAO_NAO);

                        int tempoGasto = itemVO.asInt("TEMPGASTO");

                        // Only the first three COBRAR/RETRABALHO combinations land in a bucket; a
                        // row with both true counts only in the total. Example: 30 (N,N), 20
                        // (N,S), 10 (S,S) gives conform 30, naoConf 20, servComplem 0 and total
                        // 60.
                        if (!itemVO.asBoolean("COBRAR") && !itemVO.asBoolean("RETRABALHO")) {
                            conform += tempoGasto;
                        } else if (!itemVO.asBoolean("COBRAR") && itemVO.asBoolean("RETRABALHO")) {
                            naoConf += tempoGasto;
                        } else if (itemVO.asBoolean("COBRAR") && !itemVO.asBoolean("RETRABALHO")) {
                            servComplem += tempoGasto;
                        }

                        tempoGastoTotal += tempoGasto;
                    }

                    // The first row for each NUMOS is kept and its number is recorded as a map
                    // key; later rows with the same NUMOS are removed only when grouping is on.
                    // The key set then feeds the IN clause.
                    if (uniqueOSs.containsKey(itemVO.asBigDecimal("NUMOS"))) {
                        if (agrupar) {
                            ite.remove();
                        }
                    } else {
                        uniqueOSs.put(itemVO.asBigDecimal("NUMOS"), null);
                    }
                }

                if (!"Executadas".equals(tela)) {
                    // The session is opened only on this path, which is why the finally block
                    // checks for null before closing it.
                    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbcWrapper.openSession();

                    NativeSql query = new NativeSql(jdbcWrapper);
                    query.loadSql(this.getClass(), "queConsultaOs.sql");

                    if ("ConsultaOs".equals(tela)) {
                        // Only the ConsultaOs screen applies removeSQLComment for the CONSULTA_OS
                        // marker; other screens run the loaded text as is.
                        query.removeSQLComment("CONSULTA_OS");
                    }

                    // The placeholder in the loaded SQL is replaced in the buffer by an IN list
                    // over the distinct order numbers collected above.
                    StringUtils.replaceString("${LISTA_NUMOS}",
                            SQLUtils.buildINClauseByValues("OS.NUMOS", uniqueOSs.keySet()), query.getSqlBuf(), true);

                    ResultSet resultSet = query.executeQuery();
                    
                    Map tipoPorOS = new HashMap();
                    while (resultSet.next()) {
                        tipoPorOS.put(resultSet.getObject("NUMOS"), resultSet.getObject("TIPOOS"));
                    }

                    // This second pass sees only the rows left after grouping; a row whose NUMOS
                    // has no entry in the query result gets a null TIPOOS.
                    ite = result.iterator();
                    while (ite.hasNext()) {
                        DynamicVO itemVO = (DynamicVO) ite.next();
                        itemVO.setProperty("TIPOOS", tipoPorOS.get(itemVO.getProperty("NUMOS")));
                    }
                }
            }

            // The event is sent even for an empty result, in which case all four totals are zero.
            if ("Executadas".equals(tela)) {
                Element clientCtx = new Element("ctx");
                XMLUtils.addAttributeElement(clientCtx, "TEMPOTOTAL", BigDecimal.valueOf(tempoGastoTotal));
                XMLUtils.addAttributeElement(clientCtx, "TEMPOCONFORM", BigDecimal.valueOf(conform));
                XMLUtils.addAttributeElement(clientCtx, "TEMPONAOCONFORM", BigDecimal.valueOf(naoConf));
                XMLUtils.addAttributeElement(clientCtx, "TEMPOSERVCOMP", BigDecimal.valueOf(servComplem));

                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.event.totatlizador.event", clientCtx);
            }
        } catch (Throwable e) {
            // Any Throwable, including Errors, is rethrown as a plain Exception carrying it as the
            // cause, matching the method's throws clause.
            Exception error = new Exception();
            error.initCause(e);
            throw error;
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

    }
    
    @Override
    public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
        String tela = (String) JapeSession.getProperty("nome.tela");
        
        // Na tela de OS executadas, torna visível a coluna STATUS da TSIDAS
        // na entidade de documentos assinados.
        if ("Executadas".equals(tela)) {
        	// The dictionary lookup matches table TSIDAS and field STATUS; only the first match
        	// found is used.
        	Object[] params = new Object[] { "TSIDAS", "STATUS" };
            Collection campos = EntityFacadeFactory.getCoreFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

            if (!campos.isEmpty()) {
                CampoVO campoVO = (CampoVO) campos.iterator().next();
                
                Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("ItemOSDocAssinados.DocumentoAssinado")).getAttributesByField();
                // The entity's attribute maps are keyed by field number, so the number found above
                // selects the STATUS attributes.
                Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
                
                // If the entity has no entry for that field or no "visivel" attribute, the
                // metadata is returned unchanged.
                if (referenciaAttributes != null) {
                    AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
                    if (ac != null) ac.setValor("S");
                }
            }
            
        }
        
        return dataSetMetadata;
    }    
}
