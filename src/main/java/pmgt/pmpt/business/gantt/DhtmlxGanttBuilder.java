package pmgt.pmpt.business.gantt;

import kd.bos.dataentity.entity.DynamicObject;

import pmgt.pmpt.business.gantt.entity.DhtmlxGanttInfo;

/** Builds a dhtmlx gantt's data step by step, as the director hands it the rows. */
public abstract class DhtmlxGanttBuilder {

    protected final DhtmlxGanttInfo ganttInfo = new DhtmlxGanttInfo();

    public abstract void buildTask(DynamicObject row);

    public abstract void buildLinks();

    public abstract void buildOtherProperties();

    public DhtmlxGanttInfo build() {
        return ganttInfo;
    }
}
