/*
 * Turns monitor rows into dhtmlx gantt data in three passes that share state. The director calls
 * buildTask once per row, and each call appends a gantt task and records the row id against the
 * row's task in rowTasks. buildLinks reads only that map, so it must run after every buildTask
 * call. It adds one finish-to-start link per task whose predecessor is also on the chart.
 * buildOtherProperties then copies the mode and the project onto the page settings.
 */
package pmgt.pmpt.business.gantt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;

import pmgt.pmpt.business.gantt.entity.DhtmlxGanttLink;
import pmgt.pmpt.business.gantt.entity.DhtmlxGanttTask;

/** The gantt of the project-plan monitor: one gantt task a monitor row, and the predecessor links among them. */
public class ProMonitorGanttBuilder extends DhtmlxGanttBuilder {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final DynamicObject project;
    private final String mode;
    /**
     * Row id to that row's task object. A repeated row id keeps only the last task here, though
     * each row still adds its own gantt task. HashMap order sets the order of the links, not the
     * order of the rows.
     */
    private final Map<String, DynamicObject> rowTasks = new HashMap<>(16);

    public ProMonitorGanttBuilder(DynamicObject project, String mode) {
        this.project = project;
        this.mode = mode;
    }

    @Override
    public void buildTask(DynamicObject row) {
        DynamicObject task = row.getDynamicObject("task");
        // A row without a task yields no gantt task and no map entry, so it can never take part in
        // a link.
        if (task == null) {
            return;
        }
        String id = String.valueOf(row.get("id"));
        rowTasks.put(id, task);
        DhtmlxGanttTask ganttTask = new DhtmlxGanttTask();
        ganttTask.setId(id);
        ganttTask.setParent(row.getString("pid"));
        ganttTask.setText(task.getLocaleString("name") == null ? null : task.getLocaleString("name").getLocaleValue());
        Date start = task.getDate("planstarttime");
        Date end = task.getDate("planendtime");
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        ganttTask.setStart_date(start == null ? null : format.format(start));
        ganttTask.setEnd_date(end == null ? null : format.format(end));
        // Inclusive day count. For example, start 2026-03-02 00:00 and end 2026-03-06 00:00 are 4
        // days apart, plus 1 gives 5. toDays truncates, so a part day is dropped. A missing date
        // gives 0.
        ganttTask.setDuration(start == null || end == null ? 0
                : (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime()) + 1);
        BigDecimal percent = task.getBigDecimal("percent");
        // Percent becomes a fraction at scale 4, rounded half up: 75 gives 0.7500 and 33.33333
        // gives 0.3333. A missing percent gives zero.
        ganttTask.setProgress(percent == null ? BigDecimal.ZERO
                : percent.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));
        ganttTask.setOverduedays(row.getBigDecimal("overduedays"));
        ganttTask.setCompletionstatus(row.getString("completionstatus"));
        ganttTask.setOpen(true);
        ganttInfo.getData().add(ganttTask);
    }

    @Override
    public void buildLinks() {
        for (Map.Entry<String, DynamicObject> entry : rowTasks.entrySet()) {
            DynamicObject preTask = entry.getValue().getDynamicObject("pretask");
            // The predecessor's task key is looked up among the row ids, so a link appears only
            // when some row's id string equals that key.
            if (preTask != null && rowTasks.containsKey(String.valueOf(preTask.getPkValue()))) {
                DhtmlxGanttLink link = new DhtmlxGanttLink();
                // The id joins source and target, for example "101_205".
                link.setId(preTask.getPkValue() + "_" + entry.getKey());
                link.setSource(String.valueOf(preTask.getPkValue()));
                link.setTarget(entry.getKey());
                link.setType("0");
                ganttInfo.getLinks().add(link);
            }
        }
    }

    @Override
    public void buildOtherProperties() {
        ganttInfo.getOtherProperties().setMode(mode);
        // The mode is set even without a project; a null project leaves the id and name unset.
        if (project != null) {
            ganttInfo.getOtherProperties().setProjectId(String.valueOf(project.getPkValue()));
            ganttInfo.getOtherProperties().setProjectName(project.getString("name"));
        }
    }
}
