package kd.pccs.placs.common.enums;

/** Stand-in for the other application's task transaction types: the stored {@code number} of each type. */
public enum TransactionTypeEnum {
    RESULT("RESULT");

    private final String value;

    TransactionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
