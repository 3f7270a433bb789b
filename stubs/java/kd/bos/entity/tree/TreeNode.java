package kd.bos.entity.tree;

import java.util.List;

/** Stand-in for the platform's tree node: an id, its parent's id, a text, a colour and its children. */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String color;
    private List<TreeNode> children;
    private boolean isOpened;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** Null for a leaf; a list, maybe empty, for a node that can be expanded. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
