/*
 * Base for pmpt bill plugins: it fixes the app id and listens for F7 selection with a handler that
 * does nothing.
 */
package kd.pmgt.pmpt.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 项目计划单据插件基类
 */
public abstract class AbstractPmptBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public String getAppId() {
        return "pmpt";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }
}
