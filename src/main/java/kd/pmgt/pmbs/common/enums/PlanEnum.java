package kd.pmgt.pmbs.common.enums;

/** The status of a plan ({@code planstatus}): stored value. */
public enum PlanEnum {

    CREATEING("CREATEING"),
    CHECKING("CHECKING"),
    PUBLISHED("PUBLISHED"),
    HISTORY("HISTORY");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
