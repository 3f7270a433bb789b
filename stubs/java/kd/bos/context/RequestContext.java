package kd.bos.context;

/** Stand-in for the platform's request context: the current user and org, set by the host. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "0";
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }
}
