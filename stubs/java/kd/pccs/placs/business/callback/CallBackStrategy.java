package kd.pccs.placs.business.callback;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the other application's close-callback strategy of the plan forms (master plan,
 * progress, project plan). None of the child forms shown here closes with another action id, so
 * there is nothing left to dispatch.
 */
public class CallBackStrategy {

    public void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
    }
}
