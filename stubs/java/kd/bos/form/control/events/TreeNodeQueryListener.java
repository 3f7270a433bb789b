package kd.bos.form.control.events;

/** Stand-in for the platform's listener told when a lazy tree node's children are asked for. */
public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent e);
}
