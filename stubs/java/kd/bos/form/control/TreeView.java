package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the platform's tree control. It keeps the nodes the client shows, tells the query
 * listeners when a lazy node's children are asked for and the click listeners when a node is chosen.
 */
public class TreeView extends Control {

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private String focusNodeId;

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        addNodes(Collections.singletonList(node));
    }

    public void addNodes(List<TreeNode> added) {
        for (TreeNode node : added) {
            nodes.put(node.getId(), node);
            print("node " + text(node) + (node.getParentid() == null || node.getParentid().isEmpty() ? "" : " under " + node.getParentid())
                    + (node.getColor() == null ? "" : ", " + node.getColor()) + (node.getChildren() == null ? ", leaf" : ""));
        }
    }

    public void focusNode(TreeNode node) {
        if (node != null) {
            focusNodeId = node.getId();
            print("focus " + text(node));
        }
    }

    public void showNode(String nodeId) {
        print("show " + nodeId);
    }

    public void expand(String nodeId) {
        print("expand " + nodeId);
    }

    /** Asks the query listeners for the children of a node, as the client does when the node opens. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        for (TreeNodeQueryListener listener : queryListeners) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The host's part: once the page is shown, the client asks for the children of the open nodes. */
    public void queryOpenedNodes() {
        for (TreeNode node : new ArrayList<>(nodes.values())) {
            if (node.isIsOpened() && node.getChildren() != null && node.getChildren().isEmpty()) {
                queryTreeNodeChildren(node.getParentid(), node.getId());
            }
        }
    }

    /** The host's part: a node the client shows, or null. */
    public TreeNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** The host's part: a user opens a node. */
    public void expandNode(String nodeId) {
        queryTreeNodeChildren(shown(nodeId).getParentid(), nodeId);
    }

    /** The host's part: a user chooses a node. */
    public void clickNode(String nodeId) {
        TreeNode node = shown(nodeId);
        focusNodeId = nodeId;
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }

    private TreeNode shown(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            throw new IllegalArgumentException(getKey() + " shows no node " + nodeId);
        }
        return node;
    }

    private static String text(TreeNode node) {
        return node.getId() + "(" + node.getText() + ")";
    }

    private void print(String line) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).recordControl(getKey(), line);
        }
    }
}
