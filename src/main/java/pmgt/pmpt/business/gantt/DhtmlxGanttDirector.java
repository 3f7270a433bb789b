package pmgt.pmpt.business.gantt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Walks the rows in their order and has the builder make the gantt's tasks, links and properties. */
public class DhtmlxGanttDirector {

    private final DhtmlxGanttBuilder builder;
    private final DynamicObjectCollection rows;

    public DhtmlxGanttDirector(DhtmlxGanttBuilder builder, DynamicObjectCollection rows) {
        this.builder = builder;
        this.rows = rows;
    }

    public void construct() {
        for (DynamicObject row : rows) {
            builder.buildTask(row);
        }
        builder.buildLinks();
        builder.buildOtherProperties();
    }
}
