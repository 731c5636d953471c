/*
 * Adjusts CRUD service handling for service-order authorization items: it narrows finds with
 * central certification rules, fills two extra columns on each result row, and exposes those
 * columns in the metadata and entity XML. beforeFind appends two filters whose reach depends on
 * whether CODSERV is 50203, then sets a session flag. afterResult fills NUMOTIVO and DESCRMOTIVO
 * from TCSAFO and TCSMTE. interceptMetadataFields sets the useMetadata flag, which decides how
 * interceptEntitiesElement names the extra elements, so positional names appear only once metadata
 * has been intercepted on this instance.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class AutorizacaoOSCrudListener extends CRUDServiceListenerAdapter {

    /**
     * Once metadata has been intercepted, this instance writes the extra columns as positional
     * f<n> elements instead of by field name.
     */
    private boolean useMetadata;
    /**
     * These columns are not mapped in the entity: afterResult fills them as transient properties
     * and both interceptors publish them, in this order.
     */
    private String colunasNaoMapeadas[] = { "NUMOTIVO", "DESCRMOTIVO" };

    @Override
    public void beforeFind(FinderWrapper finder) throws Exception {
        finder.setMaxResults(-1);

        StringBuffer where = new StringBuffer(finder.getWhere());
        // The filters' parameters follow the finder's own, in the order their text is appended.
        Collection<Object> parametros = new ArrayList<Object>(finder.getValues() == null ? new ArrayList<Object>() : Arrays.asList(finder.getValues()));
        // This is the TGFCAB rule set for the current user, built on the alias CAB that the
        // subquery below uses.
        CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "CAB", AuthenticationInfo.getCurrent().getUserID());

        // Only items whose CODSERV is not 50203 are bound by this rule; they pass when their OS
        // has a TGFCAB note, joined through TCSOSE by NUNOTA, that meets the filter.
        if (filtro != null && StringUtils.isNotEmpty(filtro.getWhere())) {
            where.append(" AND (this.CODSERV = 50203 OR EXISTS (SELECT 1 FROM TGFCAB CAB INNER JOIN TCSOSE OSE ON (OSE.NUNOTA = CAB.NUNOTA) WHERE OSE.NUMOS = this.NUMOS ");
            where.append(" AND ").append(filtro.getWhere());
            where.append("))");
            parametros.addAll(filtro.getParametros());
        }

        // The cost-center rule on CODCENCUS applies the other way round: only items with CODSERV
        // 50203 must meet it.
        CentralCertificacaoUtils.FiltroCentral filtroContrato = CentralCertificacaoUtils.buildRegraCentral(AuthenticationInfo.getCurrent().getUserID(), "Centro de Resultado", "OrdemServico", "CODCENCUS", null, true);

        if (filtroContrato != null && StringUtils.isNotEmpty(filtroContrato.getWhere())) {
            where.append(" AND (this.CODSERV <> 50203 OR ");
            where.append(" ").append(filtroContrato.getWhere());
            where.append(")");
            parametros.addAll(filtroContrato.getParametros());
        }

        finder.setWhere(where.toString());
        finder.setFinderArguments(parametros.toArray());

        // The string "true" is stored under this key after the find is prepared, for code that
        // reads the key later in the session.
        JapeSession.putProperty("os.ignora.finderlisterner.subos", Boolean.TRUE.toString());
    }

    @Override
    public void afterResult(Collection result) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queTcsafo = new NativeSql(jdbc);
            queTcsafo.setReuseStatements(true);

            queTcsafo.appendSql(" SELECT MTE.NUMOTIVO, ");
            queTcsafo.appendSql("        MTE.DESCRMOTIVO  ");
            queTcsafo.appendSql("   FROM TCSAFO AFO  ");
            queTcsafo.appendSql("  INNER JOIN TCSMTE MTE ON (MTE.NUMOTIVO = AFO.NUMOTIVO) ");
            queTcsafo.appendSql("  WHERE AFO.NUMOS = :NUMOS ");
            queTcsafo.appendSql("    AND AFO.NUMITEM = :NUMITEM ");

            Iterator<?> ite = result.iterator();
            while (ite.hasNext()) {
                DynamicVO subOsVO = (DynamicVO) ite.next();
                // Transient properties must be accepted before the unmapped columns can be set;
                // both start as null, so rows without a motive still carry the keys.
                subOsVO.setAceptTransientProperties(true);
                subOsVO.setProperty("NUMOTIVO", null);
                subOsVO.setProperty("DESCRMOTIVO", null);

                // The prepared statement is reused for every row, and only the NUMOS and NUMITEM
                // values change.
                queTcsafo.setNamedParameter("NUMOS", subOsVO.asBigDecimal("NUMOS"));
                queTcsafo.setNamedParameter("NUMITEM", subOsVO.asBigDecimal("NUMITEM"));

                ResultSet rset = null;

                try {
                    rset = queTcsafo.executeQuery();

                    // If several motives match, only the first row returned is used.
                    if (rset.next()) {
                        subOsVO.setProperty("NUMOTIVO", rset.getBigDecimal(1));
                        subOsVO.setProperty("DESCRMOTIVO", rset.getString(2));
                    }
                } finally {
                    // Each row's result set is closed before the next query, even when reading it
                    // fails.
                    JdbcUtils.closeResultSet(rset);
                }
            }
        } finally {
            // The JDBC session is closed even when a query throws.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {

        if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
            for (String fieldName : colunasNaoMapeadas) {

                // One field element is added for each unmapped column, after the field definitions
                // already in the element.
                Element fieldMetadataElem = new Element("field");
                fieldMetadataElem.setAttribute("name", fieldName);

                fieldsMetadataElem.addContent(fieldMetadataElem);
            }
        }

        useMetadata = true;
    }

    @Override
    public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {

        if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
            for (String fieldName : colunasNaoMapeadas) {

                if (StringUtils.getEmptyAsNull(fieldName) != null) {
                    EscapedCharsElement campoElem = null;

                    if (useMetadata) {
                        // The positional name uses the current child count; for example, with two
                        // existing fields the columns become f2 and f3, in the same order they
                        // were added to the metadata.
                        campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
                    } else {
                        campoElem = new EscapedCharsElement(fieldName);
                    }

                    // A null value is written as empty text.
                    campoElem.addContent((vo.getProperty(fieldName) == null ? "" : vo.getProperty(fieldName).toString()));
                    entityElem.addContent(campoElem);
                }
            }
        }
    }
}
