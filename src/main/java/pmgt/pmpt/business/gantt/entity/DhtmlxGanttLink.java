package pmgt.pmpt.business.gantt.entity;

/** A gantt link: from the predecessor (source) to the task (target); type "0" is finish to start. */
public class DhtmlxGanttLink {

    private String id;
    private String source;
    private String target;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
