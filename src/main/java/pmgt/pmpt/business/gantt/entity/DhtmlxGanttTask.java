/*
 * Carries one gantt task as ProMonitorGanttBuilder fills it: ids and parent as strings, dates as
 * yyyy-MM-dd text, and progress as a fraction.
 */
package pmgt.pmpt.business.gantt.entity;

import java.math.BigDecimal;

/** A gantt task: id, parent ("0" at the root), name, dates, duration in days and progress (0 to 1). */
public class DhtmlxGanttTask {

    private String id;
    private String parent;
    private String text;
    private String start_date;
    private String end_date;
    /**
     * Whole days counted inclusively from start to end, or 0 when either date is missing, as the
     * builder sets it.
     */
    private int duration;
    /**
     * Percent divided by 100 at scale 4, so 100 gives 1.0000.
     */
    private BigDecimal progress;
    /**
     * Copied unchanged from the monitor row; it may be null.
     */
    private BigDecimal overduedays;
    private String completionstatus;
    /**
     * The builder sets this to true for every task.
     */
    private boolean open;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public BigDecimal getProgress() {
        return progress;
    }

    public void setProgress(BigDecimal progress) {
        this.progress = progress;
    }

    public BigDecimal getOverduedays() {
        return overduedays;
    }

    public void setOverduedays(BigDecimal overduedays) {
        this.overduedays = overduedays;
    }

    public String getCompletionstatus() {
        return completionstatus;
    }

    public void setCompletionstatus(String completionstatus) {
        this.completionstatus = completionstatus;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
