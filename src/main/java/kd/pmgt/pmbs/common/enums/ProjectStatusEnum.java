package kd.pmgt.pmbs.common.enums;

/** Project statuses: the ids of the stored {@code pmas_projectstatus} rows. */
public enum ProjectStatusEnum {

    BUSSINESS_CLOSE("1001"),
    FINANCIAL_CLOSE("1002"),
    SUSPEND("1003"),
    QUIT("1004");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
