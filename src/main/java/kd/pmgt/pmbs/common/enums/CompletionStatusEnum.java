package kd.pmgt.pmbs.common.enums;

public enum CompletionStatusEnum {

    ONTIMECOMPLETE("10"),
    OVERDUECOMPLETE("20");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
