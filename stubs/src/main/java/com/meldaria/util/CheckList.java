// Stand-in for the ERP platform's check list: named checks with their outcome, answered as XML.
package com.meldaria.util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CheckList {

    private final List<Element> items = new ArrayList<Element>();

    /**
     * Adds a check.
     *
     * @param descricao what was checked
     * @param detalhe why it failed or extra detail; may be null
     * @param ok the outcome
     */
    public void addItem(String descricao, String detalhe, boolean ok) {
        Element item = new Element("item");
        item.setAttribute("descricao", descricao == null ? "" : descricao);
        item.setAttribute("ok", ok ? "S" : "N");
        if (detalhe != null) {
            item.setText(detalhe);
        }
        items.add(item);
    }

    /** &lt;checkList ok="S|N"&gt; with one &lt;item descricao ok&gt;detail&lt;/item&gt; per check, in order. */
    public Element asXML() {
        Element root = new Element("checkList");
        boolean allOk = true;
        for (Element item : items) {
            allOk &= "S".equals(item.getAttributeValue("ok"));
            root.addContent((Element) item.clone());
        }
        root.setAttribute("ok", allOk ? "S" : "N");
        return root;
    }
}
