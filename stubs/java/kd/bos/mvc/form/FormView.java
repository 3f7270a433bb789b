/*
 * Drives one form, or a ListView for list metadata, through opening, user actions and closing. Its
 * plug-ins are created by reflection from the metadata, and the model's listeners pass on changes,
 * added rows and deleted tree rows. A child opened by showForm links back to its parent, and
 * closing it calls the parent's plug-in named in the close callback with the returned data.
 * Confirms and selector lists stay pending until answer or pick is called. Notifications,
 * downloads and control updates are only added to the records and printed, not shown to a user.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's form view, with the host's part: it opens a form from its show
 * parameter (metadata, model, plug-ins, the open events in the platform's order), turns a user's acts
 * into events, and records every notification, returned data and close.
 */
public class FormView implements IFormView {

    private final FormMetadata metadata;
    private final FormShowParameter showParameter;
    private final FormDataModel model;
    private final Consumer<String> printer;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private FormView parent;
    private FormView child;
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;
    private ListShowParameter pendingList;
    private List<DynamicObject> pendingRows;
    private String pendingField;
    private int pendingRow;

    protected FormView(FormShowParameter showParameter, Consumer<String> printer) {
        this.metadata = FormMetadata.get(showParameter.getFormId());
        this.showParameter = showParameter;
        this.model = new FormDataModel(metadata.getDataEntityType());
        this.printer = printer;
        for (String key : metadata.getList("hidden")) {
            visible.put(key, false);
        }
    }

    /** Opens a form as the platform does; each record is also handed to the printer as it happens. */
    public static FormView open(FormShowParameter showParameter, Consumer<String> printer) {
        return open(showParameter, printer, null);
    }

    private static FormView open(FormShowParameter showParameter, Consumer<String> printer, FormView parent) {
        FormView view = "list".equals(FormMetadata.get(showParameter.getFormId()).getFormType())
                ? new ListView(showParameter, printer) : new FormView(showParameter, printer);
        view.parent = parent;
        if (showParameter.getAppId() == null) {
            showParameter.setAppId(showParameter.getFormId().substring(0, Math.max(0, showParameter.getFormId().indexOf('_'))));
        }
        if (parent != null) {
            parent.child = view;
        }
        for (String className : view.metadata.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        view.model.setChangeListener(args -> view.plugins.forEach(p -> p.propertyChanged(args)));
        view.model.setBeforeChangeListener(args -> view.plugins.forEach(p -> p.beforePropertyChanged(args)));
        view.model.setAddRowListener(args -> view.plugins.forEach(p -> p.afterAddRow(args)));
        view.model.setDeleteRowsListener((entryKey, rows) -> {
            if (view.controls.get(entryKey) instanceof TreeEntryGrid) {
                ((TreeEntryGrid) view.controls.get(entryKey)).rowsDeleted(rows);
            }
        });
        EventObject event = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(event));
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk != null && StringUtils.isNotBlank(pk) && showParameter.getCustomParam("iscopy") != null) {
            view.model.load(pk);
            view.model.copyAsNew();
            view.setDefaults();
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        } else if (pk != null && StringUtils.isNotBlank(pk)) {
            view.model.load(pk);
            view.plugins.forEach(p -> p.afterLoadData(event));
        } else {
            view.model.createNewData();
            view.setDefaults();
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        }
        view.plugins.forEach(p -> p.beforeBindData(event));
        new ArrayList<>(view.controls.values()).forEach(c -> {
            if (c instanceof BillList) {
                ((BillList) c).refreshData();
            }
        });
        view.plugins.forEach(p -> p.afterBindData(event));
        new ArrayList<>(view.controls.values()).forEach(c -> {
            if (c instanceof TreeView) {
                ((TreeView) c).queryOpenedNodes();
            }
        });
        view.model.setDataChanged(false);
        view.record("opened " + view.metadata.getId());
        if (view instanceof ListView) {
            ((ListView) view).bindList();
        }
        return view;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = metadata.getControlType(k);
            if (type == null && model.getDataEntityType().findEntry(k) != null) {
                type = model.getDataEntityType().getParentEntry(k) == null ? "EntryGrid" : "SubEntryGrid";
            }
            try {
                Control control = type == null ? new Control()
                        : (Control) Class.forName(type.contains(".") ? type : "kd.bos.form.control." + type).getDeclaredConstructor().newInstance();
                control.setKey(k);
                if (control instanceof TreeEntryGrid) {
                    ((TreeEntryGrid) control).setModel(model);
                }
                control.setView(this);
                if (control instanceof Tab && metadata.getTabPages(k) != null) {
                    ((Tab) control).setDefaultTab(metadata.getTabPages(k).split(",")[0].trim());
                }
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + k + " of " + type, e);
            }
        });
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Opens the child form from its metadata; its close calls back the parent's plug-in. */
    @Override
    public void showForm(FormShowParameter parameter) {
        record("shown form " + parameter.getFormId());
        if (FormMetadata.exists(parameter.getFormId())) {
            open(parameter, printer, this);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingOptions = options;
        record("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message + (StringUtils.isBlank(detail) ? "" : " (" + detail + ")"), options, listener);
    }

    /** A user's answer to the pending confirm; "no" to OK/Cancel buttons is Cancel. */
    public void answer(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("No confirm is shown");
        }
        pendingConfirm = null;
        MessageBoxResult result = yes ? MessageBoxResult.Yes : pendingOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public String getEntityId() {
        return metadata.getEntityId();
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    /**
     * Only recorded here, whereas the platform's download makes the browser fetch the URL.
     */
    @Override
    public void download(String url) {
        record("download: " + url);
    }

    /**
     * Empty here, whereas the platform's updateView sends the model's current values to the page;
     * this view has no page, so callers read the model directly.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** The platform keeps the show parameter for a later request; the view here keeps it anyway. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** A user's selection of entry rows; the first becomes the entry's current row. */
    public void select(String entryKey, int... rows) {
        if (getControl(entryKey) instanceof BillList) {
            this.<BillList>getControl(entryKey).clickRow(rows[0]);
            return;
        }
        this.<EntryGrid>getControl(entryKey).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
            this.<EntryGrid>getControl(entryKey).rowClick(rows[0]);
        }
    }

    /** A user's click on a hyperlink field, in the given row of its entry (or the current row when -1). */
    public void link(String fieldName, int rowIndex) {
        for (Map.Entry<String, String> list : metadata.getProperties("billlist.").entrySet()) {
            if (list.getKey().endsWith(".fields") && Arrays.asList(list.getValue().split("\\s*,\\s*")).contains(fieldName)) {
                this.<BillList>getControl(list.getKey().substring(0, list.getKey().length() - ".fields".length())).hyperLinkClick(fieldName, rowIndex);
                return;
            }
        }
        String entryKey = model.getDataEntityType().getFieldEntry(fieldName);
        if (entryKey == null) {
            this.<EntryGrid>getControl(fieldName).hyperLinkClick(fieldName, -1);
            return;
        }
        int row = rowIndex >= 0 ? rowIndex : model.getEntryCurrentRowIndex(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        this.<EntryGrid>getControl(entryKey).hyperLinkClick(fieldName, row);
    }

    /** The view a user works in now: the open child shown last, or the nearest open parent. */
    public FormView getActiveView() {
        FormView view = this;
        while (view.closed && view.parent != null) {
            view = view.parent;
        }
        while (view.child != null && !view.child.closed) {
            view = view.child;
        }
        return view;
    }

    public FormView getChildView() {
        return child;
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned to parent: " + data);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCheckDataChange() && model.isDataChanged() && "bill".equals(metadata.getFormType())) {
            model.setDataChanged(false);
            showConfirm("检测到您有更改内容，是否不保存直接退出？", MessageBoxOptions.YesNo, new ConfirmCallBackListener("closeconfirm",
                    new AbstractFormPlugin() {
                        @Override
                        public void confirmCallBack(MessageBoxClosedEvent event) {
                            if (event.getResult() == MessageBoxResult.Yes) {
                                close();
                            }
                        }
                    }));
            return;
        }
        closed = true;
        record("closed " + metadata.getId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() == null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.plugins.stream().filter(p -> p.getPluginName().equals(callBack.getPluginName())).forEach(p -> p.closedCallBack(event));
        } else if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** A user's operation: before-event, the operation's own work per the metadata, after-event. */
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("cancelled: " + operateKey);
            return null;
        }
        OperationResult result = perform(metadata.getOperationType(operateKey));
        record((result.isSuccess() ? "done: " : "failed: ") + operateKey + (result.isSuccess() ? "" : ", " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(before.getSource(), operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private OperationResult perform(String operationType) {
        OperationResult result = new OperationResult();
        if ("close".equals(operationType)) {
            close();
        }
        if (operationType.startsWith("moveentry")) {
            moveEntry(operationType.substring(operationType.indexOf(':') + 1).trim(), operationType.startsWith("moveentryup"));
        }
        if (operationType.startsWith("newentry")) {
            String entryKey = operationType.contains(":") ? operationType.substring(operationType.indexOf(':') + 1).trim() : metadata.getEntries(null).get(0);
            model.setEntryCurrentRowIndex(entryKey, model.createNewEntryRow(entryKey));
            newRowFocus(entryKey, model.getEntryCurrentRowIndex(entryKey));
        }
        if (operationType.startsWith("insertentry")) {
            insertChildRow(operationType.substring(operationType.indexOf(':') + 1).trim());
        }
        if ("refresh".equals(operationType) && !StringUtils.isBlank(model.getDataEntity().getPkValue())
                && !"0".equals(model.getDataEntity().getPkValue().toString())) {
            model.load(model.getDataEntity().getPkValue());
        }
        if ("save".equals(operationType) || "submit".equals(operationType) || "audit".equals(operationType)) {
            List<String> missing = new ArrayList<>();
            for (String field : metadata.getMustInputFields()) {
                if (StringUtils.isBlank(model.getDataEntity().get(field))) {
                    missing.add(field);
                }
            }
            for (Map.Entry<String, Control> control : controls.entrySet()) {
                if (control.getValue() instanceof FieldEdit && ((FieldEdit) control.getValue()).isMustInput()
                        && isBlankField(control.getKey()) && !missing.contains(control.getKey())) {
                    missing.add(control.getKey());
                }
            }
            if (!missing.isEmpty()) {
                result.setSuccess(false);
                result.setMessage("required: " + String.join(", ", missing));
                return result;
            }
            if (!"save".equals(operationType)) {
                model.getDataEntity().set("billstatus", "submit".equals(operationType) ? "B" : "C");
            }
            if ("audit".equals(operationType)) {
                model.getDataEntity().set("auditdate", new java.util.Date());
            }
            Object unsavedPk = model.getDataEntity().getPkValue();
            EntityStore.save(model.getDataEntity());
            bindAttachments(unsavedPk);
            model.setDataChanged(false);
        }
        return result;
    }

    /** As on the platform, the attachments put on a bill before its first save (under pk 0) belong to it once it is saved. */
    private void bindAttachments(Object unsavedPk) {
        if (unsavedPk != null && !"0".equals(unsavedPk.toString())) {
            return;
        }
        for (DynamicObject attachment : EntityStore.query("bos_attachment", new QFilter[] {new QFilter("fbilltype", "=", metadata.getId())}, null)) {
            if ("0".equals(String.valueOf(attachment.get("finterid")))) {
                attachment.set("finterid", String.valueOf(model.getDataEntity().getPkValue()));
                EntityStore.save(attachment);
            }
        }
    }

    /** The host's part: what a control shows now, recorded under its key. */
    public void recordControl(String key, String line) {
        record(key + ": " + line);
    }

    /** A user asks for the detail of a base-data field's value; unless a listener cancels, its form opens. */
    public void viewDetail(String fieldName) {
        DynamicObject value = (DynamicObject) model.getValue(fieldName);
        if (value == null || !this.<BasedataEdit>getControl(fieldName).fireBeforeF7ViewDetail(value.getPkValue())) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(model.getDataEntityType().getBaseDataTarget(fieldName));
        parameter.setPkId(value.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        showForm(parameter);
    }

    /** A user's click on a control. */
    public void click(String key) {
        this.<Control>getControl(key).click();
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getRecords() {
        return records;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        record("control " + key + ": " + props);
    }

    /** A user's selection of a tab page. */
    public void tab(String tabKey, String pageKey) {
        this.<Tab>getControl(tabKey).select(pageKey);
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected void record(String line) {
        records.add(line);
        printer.accept(line);
    }

    /** A user opens the selector of a base-data field (in the given row, or the current row when -1). */
    public void f7(String fieldName, int rowIndex) {
        String entryKey = model.getDataEntityType().getFieldEntry(fieldName);
        int row = entryKey == null ? -1 : rowIndex >= 0 ? rowIndex : model.getEntryCurrentRowIndex(entryKey);
        if (entryKey != null) {
            model.setEntryCurrentRowIndex(entryKey, row);
        }
        String target = model.getDataEntityType().getBaseDataTarget(fieldName);
        boolean multi = target == null;
        if (multi) {
            target = model.getDataEntityType().findEntry(fieldName).getBaseDataTarget("fbasedataid");
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(target);
        parameter.setMultiSelect(multi);
        Control edit = getControl(fieldName);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, fieldName, row, parameter, "click");
        List<BeforeF7SelectListener> listeners = edit instanceof BasedataEdit ? ((BasedataEdit) edit).getBeforeF7SelectListeners() : new ArrayList<>();
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            record("selector cancelled: " + fieldName);
            return;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        if (edit instanceof BasedataEdit && ((BasedataEdit) edit).getQFilter() != null) {
            parameter.getListFilterParameter().getQFilters().add(((BasedataEdit) edit).getQFilter());
        }
        showList(parameter, fieldName, row);
    }

    /** Shows the rows the selector lists; the user's pick goes to the field. */
    private void showList(ListShowParameter parameter, String fieldName, int row) {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        pendingList = parameter;
        pendingRows = EntityStore.query(parameter.getBillFormId(), filters.toArray(new QFilter[0]), parameter.getListFilterParameter().getOrderBy());
        pendingField = fieldName;
        pendingRow = row;
        record("list " + parameter.getBillFormId() + ": " + pendingRows.size() + " rows");
        for (int i = 0; i < pendingRows.size(); i++) {
            DynamicObject item = pendingRows.get(i);
            record("  [" + i + "] " + item.getPkValue() + " " + (item.get("name") != null ? item.get("name") : "")
                    + (item.get("number") != null ? " " + item.get("number") : ""));
        }
    }

    /** A user picks rows of the selector shown last (none: it is closed without a pick). */
    public void pick(int... indexes) {
        if (pendingList == null) {
            throw new IllegalStateException("No list is shown");
        }
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int index : indexes) {
            picked.add(new ListSelectedRow(pendingRows.get(index).getPkValue()));
        }
        ListShowParameter parameter = pendingList;
        pendingList = null;
        if (!picked.isEmpty()) {
            List<Object> pks = new ArrayList<>();
            picked.forEach(p -> pks.add(p.getPrimaryKeyValue()));
            model.setValue(pendingField, parameter.isMultiSelect() ? pks : pks.get(0), pendingRow);
        }
    }

    /**
     * The showTime argument is ignored here, whereas on the platform it sets how long the
     * notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, int showTime) {
        showSuccessNotification(message);
    }

    /** The enabled state of fields in one entry row. */
    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    /** Moves the selected row of a tree entry, with its subtree, above the sibling before it or below the one after it. */
    private void moveEntry(String entryKey, boolean up) {
        int[] selected = this.<EntryGrid>getControl(entryKey).getSelectRows();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (selected.length != 1) {
            return;
        }
        int first = up ? -1 : selected[0];
        int second = up ? selected[0] : subtreeEnd(rows, selected[0]) + 1;
        if (up) {
            for (int i = selected[0] - 1; i >= 0 && levelOf(rows.get(i)) >= levelOf(rows.get(selected[0])); i--) {
                if (levelOf(rows.get(i)) == levelOf(rows.get(selected[0]))) {
                    first = i;
                    break;
                }
            }
        }
        if (first < 0 || second >= rows.size() || levelOf(rows.get(first)) != levelOf(rows.get(second))) {
            return;
        }
        List<DynamicObject> block = new ArrayList<>(rows.subList(second, subtreeEnd(rows, second) + 1));
        rows.removeAll(block);
        rows.addAll(first, block);
    }

    private static int subtreeEnd(DynamicObjectCollection rows, int index) {
        int last = index;
        while (last + 1 < rows.size() && levelOf(rows.get(last + 1)) > levelOf(rows.get(index))) {
            last++;
        }
        return last;
    }

    private static int levelOf(DynamicObject row) {
        return row.get("level") == null ? 1 : Integer.parseInt(row.get("level").toString());
    }

    /** A new row of a tree entry gets its id at once (its children name it as pid) and becomes the selected row. */
    private void newRowFocus(String entryKey, int row) {
        DynamicObject added = model.getEntryRowEntity(entryKey, row);
        if (added.getPkValue() == null) {
            added.set("id", EntityStore.genLongId());
        }
        if (added.get("pid") == null) {
            added.set("pid", 0L);
        }
        if (getControl(entryKey) instanceof EntryGrid) {
            select(entryKey, row);
        }
    }

    /** Inserts a child row under the selected row of a tree entry, after the selected row. */
    private void insertChildRow(String entryKey) {
        int[] selected = this.<EntryGrid>getControl(entryKey).getSelectRows();
        if (selected.length == 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Object parentId = rows.get(selected[0]).getPkValue();
        int last = model.createNewEntryRow(entryKey);
        DynamicObject child = rows.remove(last);
        rows.add(selected[0] + 1, child);
        child.set("pid", parentId);
        newRowFocus(entryKey, selected[0] + 1);
    }

    /** The host's part: a new bill's creator and times ({@code currentuser}, {@code now}), set without telling the plug-ins. */
    private void setDefaults() {
        model.beginInit();
        metadata.getDefaults().forEach((field, text) -> {
            if ("now".equals(text) || "currentuser".equals(text)) {
                model.setValue(field, "now".equals(text) ? new java.util.Date() : (Object) RequestContext.get().getCurrUserId());
            }
        });
        model.endInit();
        model.setDataChanged(false);
    }

    /** A header field that is empty, or an entry field that is empty in one of the entry's rows. */
    private boolean isBlankField(String field) {
        String entryKey = model.getDataEntityType().getFieldEntry(field);
        if (entryKey == null) {
            return StringUtils.isBlank(model.getDataEntity().get(field));
        }
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            if (StringUtils.isBlank(row.get(field))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The delay argument is ignored here, whereas on the platform it sets how long the tip stays
     * on screen.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }
}
