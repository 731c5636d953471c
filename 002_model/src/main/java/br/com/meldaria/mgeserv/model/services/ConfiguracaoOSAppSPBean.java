/*
 * Answers a request that names an entity and one of its fields with that field's data-dictionary
 * settings, appended to the response body as one "metadata" element. The request must carry a
 * "field" child with "name" and "entity" attributes. A Jape session is opened before the lookup
 * and closed in finally, so it is released whether the lookup succeeds, finds nothing or throws.
 * The visible and readOnly flags are sent as "S" or "N".
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ConfiguracaoOSAppSPBean extends BaseSPBean implements SessionBean {

    public void getFieldMetadata(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element fieldElem = XMLUtils.getRequiredChild(ctx.getRequestBody(),
                    "field");
            String fieldName = XMLUtils.getRequiredAttributeAsString(fieldElem,
                    "name");
            String entityName = XMLUtils.getRequiredAttributeAsString(fieldElem,
                    "entity");

            FieldMetadata fieldMetadata = DataDictionaryUtils.getFieldMetadata(
                    entityName, fieldName);
            // An unknown field adds nothing, so the caller gets an empty body rather than an
            // error.
            if (fieldMetadata != null) {
                Element metadataElem = new Element("metadata");

                XMLUtils.addAttributeElement(metadataElem, "visible",
                        fieldMetadata.isVisible() ? "S" : "N");
                XMLUtils.addAttributeElement(metadataElem, "readOnly",
                        fieldMetadata.isReadOnly() ? "S" : "N");
                XMLUtils.addAttributeElement(metadataElem, "userType",
                        fieldMetadata.getUserType());
                // A field with no search metadata reports an empty foreignEntity instead of a
                // relationship name.
                XMLUtils
                        .addAttributeElement(
                                metadataElem,
                                "foreignEntity",
                                fieldMetadata.getSearchMetadata() == null ? ""
                                        : fieldMetadata.getSearchMetadata()
                                                .getRelationshipName());

                ctx.getBodyElement().addContent(metadataElem);
            }
        } catch (Exception e) {
            // A missing "field" child or a missing attribute also ends up here, along with any
            // lookup failure.
            MGEModelException.throwMe(e);
        } finally {
            // hnd is still null here if JapeSession.open itself threw.
            JapeSession.close(hnd);
        }
    }
}
