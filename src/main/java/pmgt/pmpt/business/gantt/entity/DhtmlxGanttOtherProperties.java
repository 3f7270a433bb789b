/*
 * Plain holder of the gantt page's settings beside its data. ProMonitorGanttBuilder fills in mode,
 * and it fills in project id and name only when it has a project. lock starts false and changes
 * only through setLock.
 */
package pmgt.pmpt.business.gantt.entity;

/** The gantt page's settings beside its data: read-only lock, loading mode and project. */
public class DhtmlxGanttOtherProperties {

    private boolean lock;
    private String mode;
    private String projectId;
    private String projectName;

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
