package kd.bos.form.control.events;

/** Stand-in for the platform's listener told when a user chooses a tree node. */
public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
