// Stand-in for the ERP platform's tree walker (depth-first, parents before children).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeNavigator {

    /** Called once per node. */
    public interface NodeVisitor {
        /**
         * @param node the node visited
         * @param path the nodes from the root down to this node, both included
         * @param nivel the depth: 0 for the node navigation started at, 1 for its children, ...
         */
        void visitNode(DefaultTreeNode node, List path, int nivel);
    }

    private final NodeVisitor visitor;

    private final List<DefaultTreeNode> path = new ArrayList<DefaultTreeNode>();

    public TreeNavigator(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    /** Visits the node and then each child's subtree, in the children's order. */
    public void navigate(DefaultTreeNode root) {
        path.clear();
        visit(root, 0);
    }

    private void visit(DefaultTreeNode node, int nivel) {
        path.add(node);
        try {
            visitor.visitNode(node, Collections.unmodifiableList(new ArrayList<DefaultTreeNode>(path)), nivel);
            for (DefaultTreeNode child : new ArrayList<DefaultTreeNode>(node.getChildren())) {
                visit(child, nivel + 1);
            }
        } finally {
            path.remove(path.size() - 1);
        }
    }

    /** True while navigating when a node with that id is on the current path (the visited node included). */
    public boolean isOnPath(BigDecimal nodeId) {
        for (DefaultTreeNode n : path) {
            if (n.getNodeId() != null && nodeId != null && n.getNodeId().compareTo(nodeId) == 0) {
                return true;
            }
        }
        return false;
    }
}
