// Stand-in for the ERP platform's per-user screen configuration store (entity ConfiguracaoRecurso, type 'T').
package br.com.meldaria.modelcore.util;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;

import javax.ejb.FinderException;

import org.jdom.Element;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.XMLUtils;

/**
 * A configuration is an XML element kept as text in ConfiguracaoRecurso.CONFIG under the key
 * (CHAVE = resource id, TIPO = 'T', CODUSU).
 */
public class ConfigUtils {

    private static final String ENTIDADE = "ConfiguracaoRecurso";

    private static final String TIPO = "T";

    private ConfigUtils() {
    }

    /** The user's configuration of the resource; null when the user has none. */
    public static Element getConfigAsXML(BigDecimal codUsu, String resourceID) throws Exception {
        DynamicVO vo;
        try {
            vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(ENTIDADE,
                    new Object[] { resourceID, TIPO, codUsu });
        } catch (Exception e) {
            if (e instanceof FinderException) {
                return null;
            }
            throw e;
        }
        String text = asText(vo.getProperty("CONFIG"));
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return XMLUtils.buildDocumentFromString(text).detachRootElement();
    }

    /** Stores the element as the user's configuration of the resource, replacing any earlier one. */
    public static void salvarConfig(EntityFacade entityFacade, BigDecimal codUsu, String resourceID, Element config) throws Exception {
        String text = XMLUtils.elementToString(config);
        char[] chars = text.toCharArray();
        PersistentLocalEntity entity = null;
        try {
            entity = entityFacade.findEntityByPrimaryKey(ENTIDADE, new Object[] { resourceID, TIPO, codUsu });
        } catch (Exception e) {
            if (!(e instanceof FinderException)) {
                throw e;
            }
        }
        if (entity != null) {
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("CONFIG", chars);
            entity.setValueObject((EntityVO) vo);
        } else {
            DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance(ENTIDADE);
            vo.setProperty("CHAVE", resourceID);
            vo.setProperty("TIPO", TIPO);
            vo.setProperty("CODUSU", codUsu);
            vo.setProperty("CONFIG", chars);
            entityFacade.createEntity(ENTIDADE, (EntityVO) vo);
        }
    }

    private static String asText(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, "UTF-8");
        }
        if (value instanceof Clob) {
            Reader r = ((Clob) value).getCharacterStream();
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            for (int n = r.read(buf); n > 0; n = r.read(buf)) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
        return value.toString();
    }
}
