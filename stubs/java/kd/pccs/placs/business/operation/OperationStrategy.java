package kd.pccs.placs.business.operation;

import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the other application's confirm strategy of the plan forms, by callback id. The
 * plan forms here raise no confirm beyond those they answer themselves, so there is nothing left to
 * dispatch.
 */
public class OperationStrategy {

    private final String callBackId;

    public OperationStrategy(String callBackId) {
        this.callBackId = callBackId;
    }

    public void confirmCallBack(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
    }
}
