package kd.pccs.placs.common.enums;

/** Stand-in for the other application's task types: the {@code number} of a stored task type. */
public enum TaskTypeEnum {

    KEYNODE("KEYNODE"),
    GENERAL("GENERAL"),
    ASSIGNTASK("ASSIGNTASK"),
    ROUTINEWORK("ROUTINEWORK");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
