package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Stand-in for the platform's list view, with the host's part: it lists the stored rows of the
 * list's entity through its {@link BillList}, filtered by the values a user chose in the filter
 * container and by what the list plug-ins set. Metadata keys: {@code filter.common} and
 * {@code filter.scheme} (the filter columns), {@code list.fields} (the columns printed).
 */
public class ListView extends FormView implements IListView {

    public static final String FILTER_CONTAINER = "filtercontainerap";
    public static final String BILL_LIST = "billlistap";

    private final FormMetadata listMetadata;
    private final FilterContainer filterContainer = new FilterContainer();
    private final BillList billList = new BillList();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView(FormShowParameter showParameter, Consumer<String> printer) {
        super(showParameter, printer);
        this.listMetadata = FormMetadata.get(showParameter.getFormId());
        for (String field : listMetadata.getList("filter.common")) {
            commonFilterColumns.add(column(field));
        }
        for (String field : listMetadata.getList("filter.scheme")) {
            ((FilterGridView) filterContainer.getItems().get(1)).getItems().add(column(field));
        }
    }

    private static CommonFilterColumn column(String field) {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName(field);
        return column;
    }

    @Override
    public String getBillFormId() {
        FormShowParameter parameter = getFormShowParameter();
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : listMetadata.getEntityId();
    }

    @Override
    public Object getFocusRowPkId() {
        return billList.getFocusRowPkId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (FILTER_CONTAINER.equals(key)) {
            return (T) filterContainer;
        }
        return BILL_LIST.equals(key) ? (T) billList : super.getControl(key);
    }

    public List<DynamicObject> getRows() {
        return billList.getRows();
    }

    /** The host's part: the list's own open events, then its first rows. */
    public void bindList() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(commonFilterColumns);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        ((FilterGridView) filterContainer.getItems().get(0)).getItems().clear();
        ((FilterGridView) filterContainer.getItems().get(0)).getItems().addAll(commonFilterColumns);
        for (FilterGridView grid : grids()) {
            for (Control item : grid.getItems()) {
                CommonFilterColumn column = (CommonFilterColumn) item;
                if (column.getDefaultValue() != null) {
                    filterContainer.getContext().getControlFiltersMap().putIfAbsent(column.getFieldName(),
                            new ControlFilter(column.getFieldName(), Collections.singletonList(column.getDefaultValue())));
                }
            }
        }
        for (FilterColumn column : commonFilterColumns) {
            List<String> items = new ArrayList<>();
            ((CommonFilterColumn) column).getComboItems().forEach(item -> items.add(item.getValue() + "(" + item.getCaption() + ")"));
            record("filter " + column.getFieldName() + (items.isEmpty() ? "" : ": " + String.join(", ", items)));
        }
        filterContainer.getContext().getControlFiltersMap().values().forEach(f -> record("filter " + f.getFieldName() + " = " + f.getValue()));
        refresh();
    }

    /**
     * The host's part: a user chooses values in a filter column (none clears it); the list is refreshed.
     * A base-data column's values are the Long ids of the objects chosen.
     */
    public void setFilterValue(String fieldName, List<String> values) {
        boolean baseData = fieldName.endsWith(".id")
                && getModel().getDataEntityType().getBaseDataTarget(fieldName.substring(0, fieldName.indexOf('.'))) != null;
        if (values.isEmpty()) {
            filterContainer.getContext().getControlFiltersMap().remove(fieldName);
        } else {
            filterContainer.getContext().getControlFiltersMap().put(fieldName, new ControlFilter(fieldName,
                    baseData ? values.stream().map(Long::valueOf).collect(Collectors.toList()) : values));
        }
        refresh();
    }

    /** Queries the rows: the chosen values of entity fields, the show parameter's filters, then the plug-ins' setFilter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterGridView grid : grids()) {
            for (Control item : grid.getItems()) {
                CommonFilterColumn column = (CommonFilterColumn) item;
                ControlFilter chosen = filterContainer.getContext().getControlFiltersMap().get(column.getFieldName());
                if (chosen != null && column.isEntityField()) {
                    List<?> values = chosen.getValue();
                    filters.add(values.size() == 1 ? new QFilter(column.getFieldName(), "=", values.get(0))
                            : new QFilter(column.getFieldName(), "in", values));
                }
            }
        }
        filterContainer.getContext().getClientQueryFilterParameter().getQFilters().clear();
        filterContainer.getContext().getClientQueryFilterParameter().getQFilters().addAll(filters);
        if (getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
            if (((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter() != null) {
                filters.add(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter());
            }
        }
        String mainOrg = listMetadata.getList("mainorg").isEmpty() ? null : listMetadata.getList("mainorg").get(0);
        SetFilterEvent event = new SetFilterEvent(filters, mainOrg == null ? null
                : new QFilter(mainOrg, "=", kd.bos.context.RequestContext.get().getOrgId()));
        listPlugins().forEach(p -> p.setFilter(event));
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        if (event.getMainOrgQFilter() != null) {
            all.add(event.getMainOrgQFilter());
        }
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().addAll(all);
        new ListCache(getPageCache()).setListViewFilterParameter(parameter);
        String orderBy = getFormShowParameter() instanceof ListShowParameter ? ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy() : null;
        // Every matching row is loaded and printed at once here, with no paging as the platform's
        // list has.
        billList.setRows(EntityStore.query(getBillFormId(), all.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy));
        record("list " + getBillFormId() + ": " + billList.getRows().size() + " rows");
        List<String> fields = listMetadata.getList("list.fields");
        for (int i = 0; i < billList.getRows().size(); i++) {
            DynamicObject row = billList.getRows().get(i);
            StringBuilder text = new StringBuilder("#" + i + " id=" + row.getPkValue());
            for (String field : fields) {
                Object value = row.get(field);
                text.append(", ").append(field).append('=')
                        .append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            record(text.toString());
        }
    }

    /** The host's part: a user's selection of list rows puts the focus on the first. */
    @Override
    public void select(String entryKey, int... rows) {
        if (BILL_LIST.equals(entryKey) && rows.length > 0) {
            billList.focusRow(rows[0]);
        } else {
            super.select(entryKey, rows);
        }
    }

    /** The host's part: a user's click on a hyperlink field of a row, which takes the focus. */
    @Override
    public void link(String fieldName, int rowIndex) {
        if (getModel().getDataEntityType().getFieldEntry(fieldName) != null) {
            super.link(fieldName, rowIndex);
            return;
        }
        billList.focusRow(rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }

    /** The host's part: a user opens the selector of a filter column; the plug-ins may narrow it first. */
    @Override
    public void f7(String fieldName, int rowIndex) {
        if (!listMetadata.getList("filter.common").contains(fieldName) && !listMetadata.getList("filter.scheme").contains(fieldName)) {
            super.f7(fieldName, rowIndex);
            return;
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(filterContainer, fieldName);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        String target = getModel().getDataEntityType().getBaseDataTarget(fieldName.substring(0, fieldName.indexOf('.')));
        List<DynamicObject> rows = EntityStore.query(target, event.getQfilters().toArray(new QFilter[0]), "id");
        record("list " + target + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            record("  [" + i + "] " + rows.get(i).getPkValue() + " " + rows.get(i).get("name"));
        }
    }

    private List<FilterGridView> grids() {
        List<FilterGridView> grids = new ArrayList<>();
        for (Control item : filterContainer.getItems()) {
            grids.add((FilterGridView) item);
        }
        return grids;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        getPlugins().forEach(p -> {
            if (p instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) p);
            }
        });
        return listPlugins;
    }

    /** The host's part: a user picks list rows (none: closes without a pick); they go back to the parent. */
    @Override
    public void pick(int... indexes) {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int index : indexes) {
            picked.add(new ListSelectedRow(billList.getRows().get(index).getPkValue()));
        }
        if (indexes.length > 0) {
            returnDataToParent(picked);
        }
        close();
    }
}
