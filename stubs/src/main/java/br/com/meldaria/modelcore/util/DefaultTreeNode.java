// Stand-in for the ERP platform's tree node (id, parent id, the row's VO, free info and ordered children).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

import br.com.meldaria.jape.vo.DynamicVO;

public class DefaultTreeNode {

    /** Writes a node's data into its XML element. */
    public interface NodeFiller {
        void fillElement(Element xmlElem, DefaultTreeNode node);

        /** Name of each node's element. */
        String getNodeElementName();
    }

    private final BigDecimal treeId;

    private final BigDecimal nodeId;

    private final BigDecimal parentNodeId;

    private DefaultTreeNode nodeParent;

    private DynamicVO nodeVO;

    private Object nodeInfo;

    private final List<DefaultTreeNode> children = new ArrayList<DefaultTreeNode>();

    public DefaultTreeNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
    }

    public BigDecimal getTreeId() {
        return treeId;
    }

    public BigDecimal getNodeId() {
        return nodeId;
    }

    public BigDecimal getParentNodeId() {
        return parentNodeId;
    }

    /** The node this one was added to; null for a root. */
    public DefaultTreeNode getNodeParent() {
        return nodeParent;
    }

    public DynamicVO getNodeVO() {
        return nodeVO;
    }

    public void setNodeVO(DynamicVO nodeVO) {
        this.nodeVO = nodeVO;
    }

    public Object getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(Object nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /** Appends the child, keeping the order of addition, and makes this node its parent. */
    public void addChild(DefaultTreeNode child) {
        child.nodeParent = this;
        children.add(child);
    }

    /** The children in the order they were added (the live list). */
    public List<DefaultTreeNode> getChildren() {
        return children;
    }

    /** &lt;node&gt; filled by the filler, with the children's elements nested in order. */
    public Element asXml(NodeFiller filler) {
        Element elem = new Element(filler.getNodeElementName());
        filler.fillElement(elem, this);
        for (DefaultTreeNode child : children) {
            elem.addContent(child.asXml(filler));
        }
        return elem;
    }
}
