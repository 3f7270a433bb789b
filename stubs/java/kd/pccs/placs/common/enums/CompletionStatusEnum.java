package kd.pccs.placs.common.enums;

/** Stand-in for the other application's completion status of a task: stored value and name. */
public enum CompletionStatusEnum {
    UNCOMPLETE("UNCOMPLETE", "未完成"),
    OVERDUEUNCOMPLETE("OVERDUEUNCOMPLETE", "逾期未完成"),
    ONTIMECOMPLETE("ONTIMECOMPLETE", "按期完成"),
    OVERDUECOMPLETE("OVERDUECOMPLETE", "逾期完成");

    private final String value;
    private final String name;

    CompletionStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static CompletionStatusEnum getEnumByValue(Object value) {
        for (CompletionStatusEnum item : values()) {
            if (item.value.equals(value == null ? null : value.toString())) {
                return item;
            }
        }
        return null;
    }
}
