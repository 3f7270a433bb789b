package kd.pccs.placs.formplugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.pccs.placs.common.enums.TransactionTypeEnum;

/**
 * Stand-in for the other application's result-document tracking page: a list {@code billlistap}
 * of tasks whose links this plug-in hears, and a project selector that calls {@code beforeProjectF7}.
 */
public class ProResultDocTrackListPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = getControl("project");
        project.addBeforeF7SelectListener(this);
        BillList billList = getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if ("project".equals(e.getProperty().getName())) {
            beforeProjectF7(e);
        }
    }

    protected void beforeProjectF7(BeforeF7SelectEvent e) {
    }

    /** Only the tasks of the result transaction type. */
    protected QFilter getTxTypeFilter() {
        return new QFilter("transactiontype.fbasedataid.number", "=", TransactionTypeEnum.RESULT.getValue());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
