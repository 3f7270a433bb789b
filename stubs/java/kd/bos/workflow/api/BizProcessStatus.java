package kd.bos.workflow.api;

/** Stand-in for the platform's workflow status of a bill: the node it waits at. */
public class BizProcessStatus {

    private final String currentNode;

    public BizProcessStatus(String currentNode) {
        this.currentNode = currentNode;
    }

    public String getCurrentNode() {
        return currentNode;
    }
}
