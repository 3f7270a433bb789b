package kd.pmgt.pmpt.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 项目计划单据插件基类
 */
public abstract class AbstractPmptBillPlugin extends AbstractBillPlugIn {

    public String getAppId() {
        return "pmpt";
    }
}
