package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's bill list control: the rows a list shows and the row in focus. */
public class BillList extends Control {

    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The host's part: a user puts the focus on a row. */
    public void focusRow(int rowIndex) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
    }

    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection listRows = new ListSelectedRowCollection();
    private ListSelectedRow selectedRow;

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /**
     * Binds the list afresh: the before-bind listeners, then the rows of the form's metadata
     * {@code billlist.<key>=<entity>[,<entry>]} that pass the filters (a list over an entry has a row
     * for each entry row that passes them), then the after-bind listeners.
     */
    public void refreshData() {
        FormMetadata metadata = FormMetadata.get(getView().getFormShowParameter().getFormId());
        if (metadata.getProperty("billlist." + getKey()) == null) {
            return;
        }
        beforeBindDataListeners.forEach(l -> l.beforeBindData(new BeforeBindDataEvent(this)));
        String[] source = metadata.getProperty("billlist." + getKey()).split("\\s*,\\s*");
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        QFilter[] all = filters.toArray(new QFilter[0]);
        listRows.clear();
        selectedRow = null;
        List<String> shown = new ArrayList<>();
        // Rows come from the in-memory EntityStore here, filtered and ordered through the list's
        // filter parameter, while the platform's list reads its rows from the database.
        for (DynamicObject bill : EntityStore.query(source[0], all, filterParameter.getOrderBy())) {
            if (source.length == 1) {
                shown.add(text(listRows.size(), bill, null, metadata));
                listRows.add(new ListSelectedRow(bill.getPkValue(), null, listRows.size()));
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(source[1]);
            List<DynamicObject> entryRows = new ArrayList<>(entries);
            for (DynamicObject entry : entryRows) {
                entries.clear();
                entries.add(entry);
                if (Arrays.stream(all).allMatch(f -> f == null || f.test(bill))) {
                    shown.add(text(listRows.size(), bill, entry, metadata));
                    listRows.add(new ListSelectedRow(bill.getPkValue(), entry.getPkValue(), listRows.size()));
                }
            }
        }
        record(source[0] + ": " + listRows.size() + " rows");
        shown.forEach(this::record);
        afterBindDataListeners.forEach(l -> l.afterBindData(new AfterBindDataEvent(this)));
    }

    private String text(int row, DynamicObject bill, DynamicObject entry, FormMetadata metadata) {
        StringBuilder text = new StringBuilder("#" + row + " id=" + bill.getPkValue() + (entry == null ? "" : ", entry=" + entry.getPkValue()));
        for (String field : metadata.getList("billlist." + getKey() + ".fields")) {
            Object value = entry != null && entry.get(field) != null ? entry.get(field) : bill.get(field);
            text.append(", ").append(field).append('=').append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return text.toString();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(listRows);
        return rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRow;
    }

    /**
     * This stub only records each style as a line and keeps none of them, while the platform's
     * list applies the colours to the cells of its grid.
     */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            record("style #" + style.getRow() + " " + style.getFieldKey() + " " + style.getBackColor());
        }
    }

    /** The host's part: a user clicks a row of the list. */
    public void clickRow(int rowIndex) {
        selectedRow = listRows.get(rowIndex);
        rowClickListeners.forEach(l -> l.listRowClick(new ListRowClickEvent(this, selectedRow)));
    }

    /** The host's part: a user clicks a hyperlink column in a row, which selects the row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        selectedRow = listRows.get(rowIndex);
        hyperLinkListeners.forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex)));
    }

    private void record(String line) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).recordControl(getKey(), line);
        }
    }
}
