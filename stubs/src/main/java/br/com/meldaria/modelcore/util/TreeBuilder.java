// Stand-in for the ERP platform's tree builder: parent/child rows (from a finder or an XML document) into DefaultTreeNodes.
package br.com.meldaria.modelcore.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

/**
 * Builds a tree under a virtual root whose node id is {@link #ROOT_ID} (99999), the parent id of top-level
 * rows; rows with a null or unknown parent also hang from the root. Siblings keep the order of the rows.
 * Each node carries its row as VO, wrapped in the VO wrapper interface when one is set.
 */
public class TreeBuilder {

    /** Node id of the virtual root and parent id of the top-level rows. */
    public static final BigDecimal ROOT_ID = BigDecimal.valueOf(99999L);

    private static final ThreadLocal<Collection> ETAPAS_PREDECESSORAS = new ThreadLocal<Collection>();

    private final String nodeIdProperty;

    private final String parentNodeIdProperty;

    private final BigDecimal treeId;

    private FinderWrapper finder;

    private Class voWrapperClass;

    private final Map<BigDecimal, DefaultTreeNode> nodes = new LinkedHashMap<BigDecimal, DefaultTreeNode>();

    public TreeBuilder(String nodeIdProperty, String parentNodeIdProperty, BigDecimal treeId) {
        this.nodeIdProperty = nodeIdProperty;
        this.parentNodeIdProperty = parentNodeIdProperty;
        this.treeId = treeId;
    }

    public void setFinder(FinderWrapper finder) {
        this.finder = finder;
    }

    public void setVoWrapperClass(Class voWrapperClass) {
        this.voWrapperClass = voWrapperClass;
    }

    /** Builds the tree from the rows the finder brings. */
    public DefaultTreeNode build() throws Exception {
        if (finder == null) {
            throw new IllegalStateException("TreeBuilder: finder não informado.");
        }
        Collection rows = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        List<DynamicVO> vos = new ArrayList<DynamicVO>();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            vos.add(wrap((DynamicVO) it.next()));
        }
        return link(vos);
    }

    /**
     * Builds the tree from a document: every element that has the node id attribute is a row, its
     * attributes are the row's properties (typed by the VO wrapper interface's getters when there is one,
     * else text). A child element &lt;predecessora NUMETAPAPRED="n" TIPO="t"/&gt; of a row declares a
     * predecessor of that row; they are kept for {@link #getEtapasPredecessoras()}.
     */
    public DefaultTreeNode build(Document doc) throws Exception {
        List<DynamicVO> vos = new ArrayList<DynamicVO>();
        Collection predecessoras = new ArrayList();
        collect(doc.getRootElement(), vos, predecessoras);
        ETAPAS_PREDECESSORAS.set(predecessoras.isEmpty() ? null : predecessoras);
        return link(vos);
    }

    /** The predecessor rows (entity EtapaPredecessora) declared in the last document built on this thread; null if none. */
    public static Collection getEtapasPredecessoras() {
        return ETAPAS_PREDECESSORAS.get();
    }

    /** The node with that id in the last tree built; null when there is none. */
    public DefaultTreeNode getNodeById(BigDecimal nodeId) {
        return nodeId == null ? null : nodes.get(key(nodeId));
    }

    private static BigDecimal key(BigDecimal id) {
        return id.signum() == 0 ? BigDecimal.ZERO : id.stripTrailingZeros();
    }

    private DefaultTreeNode link(List<DynamicVO> vos) {
        nodes.clear();
        DefaultTreeNode root = new DefaultTreeNode(treeId, ROOT_ID, null);
        nodes.put(key(ROOT_ID), root);
        List<DefaultTreeNode> all = new ArrayList<DefaultTreeNode>();
        for (DynamicVO vo : vos) {
            BigDecimal id = DynamicVOImpl.toBigDecimal(vo.getProperty(nodeIdProperty));
            BigDecimal parentId = DynamicVOImpl.toBigDecimal(vo.getProperty(parentNodeIdProperty));
            DefaultTreeNode node = new DefaultTreeNode(treeId, id, parentId == null ? ROOT_ID : parentId);
            node.setNodeVO(vo);
            all.add(node);
            if (id != null) {
                nodes.put(key(id), node);
            }
        }
        for (DefaultTreeNode node : all) {
            DefaultTreeNode parent = nodes.get(key(node.getParentNodeId()));
            if (parent == null || parent == node) {
                parent = root;
            }
            parent.addChild(node);
        }
        return root;
    }

    private DynamicVO wrap(DynamicVO vo) {
        return voWrapperClass == null ? vo : (DynamicVO) vo.wrapInterface(voWrapperClass);
    }

    private String entityName() {
        if (voWrapperClass == null) {
            return "Etapa";
        }
        String name = voWrapperClass.getSimpleName();
        return name.endsWith("VO") ? name.substring(0, name.length() - 2) : name;
    }

    private void collect(Element elem, List<DynamicVO> vos, Collection predecessoras) {
        if (elem.getAttribute(nodeIdProperty) != null) {
            DynamicVO vo = DynamicVOImpl.newInstance(entityName());
            for (Iterator it = elem.getAttributes().iterator(); it.hasNext();) {
                Attribute a = (Attribute) it.next();
                String prop = a.getName().toUpperCase();
                String text = a.getValue();
                vo.setProperty(prop, text == null || text.length() == 0 ? null : DynamicVOImpl.convert(text, typeOf(prop, text)));
            }
            vos.add(wrap(vo));
            BigDecimal id = DynamicVOImpl.toBigDecimal(vo.getProperty(nodeIdProperty));
            for (Iterator it = elem.getChildren("predecessora").iterator(); it.hasNext();) {
                Element p = (Element) it.next();
                DynamicVO pred = DynamicVOImpl.newInstance("EtapaPredecessora");
                pred.setProperty("NUMETAPA", id);
                pred.setProperty("NUMETAPAPRED", DynamicVOImpl.toBigDecimal(p.getAttributeValue("NUMETAPAPRED")));
                pred.setProperty("TIPO", p.getAttributeValue("TIPO"));
                predecessoras.add(pred);
            }
        }
        for (Iterator it = elem.getChildren().iterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (!"predecessora".equals(child.getName())) {
                collect(child, vos, predecessoras);
            }
        }
    }

    private Class<?> typeOf(String prop) {
        if (prop.equals(nodeIdProperty) || prop.equals(parentNodeIdProperty)) {
            return BigDecimal.class;
        }
        if (voWrapperClass != null) {
            try {
                Method getter = voWrapperClass.getMethod("get" + prop);
                return getter.getReturnType();
            } catch (NoSuchMethodException e) {
                // not in the interface: keep the text
            }
        }
        return String.class;
    }

    /**
     * Type of an attribute: from the VO wrapper interface; for other attributes, text written as a
     * date (dd/MM/yyyy[ HH:mm[:ss]]) is a Timestamp and a plain number a BigDecimal.
     */
    private Class<?> typeOf(String prop, String text) {
        Class<?> type = typeOf(prop);
        if (type == String.class && !hasGetter(prop)) {
            if (text.matches("\\d{2}/\\d{2}/\\d{4}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
                return java.sql.Timestamp.class;
            }
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return BigDecimal.class;
            }
        }
        return type;
    }

    private boolean hasGetter(String prop) {
        try {
            return voWrapperClass != null && voWrapperClass.getMethod("get" + prop) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
