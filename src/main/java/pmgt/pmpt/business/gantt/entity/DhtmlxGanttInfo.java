package pmgt.pmpt.business.gantt.entity;

import java.util.ArrayList;
import java.util.List;

/** The data a dhtmlx gantt reads: its tasks, its links and the page's other properties. */
public class DhtmlxGanttInfo {

    private final List<DhtmlxGanttTask> data = new ArrayList<>();
    private final List<DhtmlxGanttLink> links = new ArrayList<>();
    private final DhtmlxGanttOtherProperties otherProperties = new DhtmlxGanttOtherProperties();

    public List<DhtmlxGanttTask> getData() {
        return data;
    }

    public List<DhtmlxGanttLink> getLinks() {
        return links;
    }

    public DhtmlxGanttOtherProperties getOtherProperties() {
        return otherProperties;
    }
}
