package kd.pmgt.pmpt.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 项目计划单据插件基类
 */
public abstract class AbstractPmptBillPlugin extends AbstractBillPlugIn {

    public String getAppId() {
        return "pmpt";
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }
}
