package kd.bos.entity.operate.result;

/** Stand-in for the platform's operation result: whether it succeeded, and why not. */
public class OperationResult {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
