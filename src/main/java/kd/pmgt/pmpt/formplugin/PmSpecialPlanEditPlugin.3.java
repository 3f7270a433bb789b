package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pccs.placs.common.enums.TransactionTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pmgt.pmbs.common.enums.LogicalEnum;
import kd.pmgt.pmbs.common.enums.PlanEnum;
import kd.pmgt.pmpt.formplugin.base.AbstractPmptBillPlugin;

import org.jetbrains.annotations.NotNull;

import pmgt.pmpt.business.PmPlanAchieveHelper;

public class PmSpecialPlanEditPlugin extends AbstractPmptBillPlugin implements BeforeF7SelectListener, RowClickEventListener,
        HyperLinkClickListener {

    /**
     * Id of the majortype record used when the related master task has no major type of its own.
     */
    private static final Long MAJORPLANID = 1102888764654624768L;

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change is handled. Further rows in a batch change are ignored.
        ChangeData changeSet =e.getChangeSet()[0];
        String key = e.getProperty().getName();
        int curIndex = changeSet.getRowIndex();
        Object newValue = changeSet.getNewValue();
        switch (key) {
            case "masterplan":
                DynamicObject masterPlan = (DynamicObject) changeSet.getNewValue();
                DynamicObject project = masterPlan.getDynamicObject("project");
                model.setValue("project", project);
                // The project is set before the check so that it sees the new master plan's
                // project. The dependent fields are then cleared, because they belonged to the old
                // master plan.
                checkExistMajortype();
                model.setValue("majortype", null);
                model.setValue("billname", null);
                model.setValue("relatedmastertask",null);
                this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1"});
                setDateEditRange();

                break;
            case "majortype":
                // When a same plan already exists, the bill name and the task entry are left
                // untouched.
                if(checkExistSamePlan()) return;

                model.setValue("billname", createSpecialPlanName());
                // Existing tasks are dropped before the entry is refilled from the new major type.
                model.deleteEntryData("taskentity");
                DynamicObject majorType = (DynamicObject) changeSet.getNewValue();
                //判断是否因调整而进入的专项计划单据
                boolean isAdjust = isAdjust(null);
                if (!isAdjust) {
                    // Outside an adjustment, a published plan with the same project, major type
                    // and related master task becomes the pre-change plan. While one exists,
                    // generating from a template is hidden.
                    List<QFilter> qFilters = getPreChangePlanFilters(model);
                    DynamicObject specialObj = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "specialplan"), "", qFilters.toArray(new QFilter[qFilters.size()]));
                    // 如果变更前专项计划存在
                    if (specialObj != null) {
                        model.setValue("prechangeplan", specialObj);
                        this.getView().setVisible(Boolean.FALSE, "generatefromtpl");
                    } else {
                        model.setValue("prechangeplan", null);
                        this.getView().setVisible(Boolean.TRUE, "generatefromtpl");
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, "generatefromtpl");
                }
                if (majorType != null) {
                    settingTaskEntryData(majorType);
                }
                break;
            case "pretask":
                // The start time is recalculated before the logical value is cleared, so it still
                // sees the old logical value.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                if(newValue == null){
                    this.getModel().setValue("logical",null, curIndex);
                }
                break;
            case "logical":
                ctrlV2Enum(curIndex);
                // ctrlV2Enum runs first, so the start time is computed with the updated logical
                // value.
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;
            case "aimfinishtime":
                try{
                    checkInputTime("aimfinishtime", curIndex);
                }catch(Exception e1){
                    Date oldValue = (Date)changeSet.getOldValue();
                    model.setValue("aimfinishtime", oldValue, curIndex);
                    this.getView().showTipNotification(e1.getMessage());
                }
                // Runs after a rejected value has been restored, so the deviation uses the value
                // that is kept.
                calculateCompleteTimeDeviation(curIndex);
                settingParentPlanTime("aimfinishtime",curIndex);
                break;
            case "planstarttime":
                try{
                    String startLogical = (String) model.getValue("logical", curIndex);
                    // With a logical value set that is neither START_START nor FINISH_START, the
                    // entered start time is validated and the absolute duration is recomputed.
                    // With no logical value, or either of those two, the end time is derived from
                    // the duration instead.
                    if(startLogical != null && !startLogical.isEmpty() &&
                            !StringUtils.equals(LogicalEnum.START_START.getValue(), startLogical)
                            && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), startLogical)){
                        checkInputTime("planstarttime",curIndex);
                        settingParentPlanTime("planstarttime",curIndex);
                        calculateAbusoluteDuration(curIndex);
                    }else{
                        settingParentPlanTime("planstarttime",curIndex);
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch(Exception e1){
                    Date oldValue = (Date)changeSet.getOldValue();
                    // 如果上一个值不为null，可以给回退成上一个值
                    if(oldValue != null){
                        if(checkMainPlanTaskTime(curIndex,oldValue)){
                            model.setValue("planstarttime", oldValue, curIndex);
                        }
                    }else{
                        // 上一个值为null时，在初始化状态下回退，再刷新界面
                        model.beginInit();
                        model.setValue("planstarttime", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("planstarttime",curIndex);
                    }
                    this.getView().showTipNotification(e1.getMessage());
                }
                // Runs even after a rollback, so the other tasks are recalculated from whatever
                // value the row finally holds.
                calculateOtherTaskTime(curIndex);
                break;
            case "planendtime":
                String endLogical = (String) model.getValue("logical", curIndex);
                // Same split as for planstarttime. Under the other logical values, the start time
                // is moved back from the new end time, and the input checks are skipped.
                if(endLogical != null && !endLogical.isEmpty()
                         && !StringUtils.equals(LogicalEnum.START_START.getValue(), endLogical)
                         && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), endLogical)){
                    calculatePlanStartTimeByAbusoluteDuration(curIndex);
                }else{
                    try{
                        checkInputTime("planendtime", curIndex);
                        settingParentPlanTime("planendtime",curIndex);
                    }catch(Exception e1){
                        Date oldValue = (Date)changeSet.getOldValue();
                        if(oldValue != null){
                            if(checkMainPlanTaskTime(curIndex,oldValue))
                                model.setValue("planendtime", oldValue, curIndex);
                        }else{
                            model.beginInit();
                            model.setValue("planendtime", oldValue, curIndex);
                            model.endInit();
                            this.getView().updateView("planendtime",curIndex);
                        }
                        this.getView().showTipNotification(e1.getMessage());
                    }
                    // Duration and end time are recalculated from the final start and end,
                    // including after a rollback.
                    calculateAbusoluteDuration(curIndex);
                    calculatePlanEndTimeByAbusoluteDuration(curIndex);
                }
                calculateCompleteTimeDeviation(curIndex);
                calculateOtherTaskTime(curIndex);
                calculateAimFinishTime(curIndex);
                break;
            case "absoluteduration":
                String absLogical = (String) model.getValue("logical", curIndex);
                try{
                    if(absLogical != null && !absLogical.isEmpty()
                             && !StringUtils.equals(LogicalEnum.START_START.getValue(), absLogical)
                             && !StringUtils.equals(LogicalEnum.FINISH_START.getValue(), absLogical)){
                        calculatePlanStartTimeByAbusoluteDuration(curIndex);
                    }else{
                        calculatePlanEndTimeByAbusoluteDuration(curIndex);
                    }
                }catch(Exception e1){
                    Object oldValue = changeSet.getOldValue();
                    if(oldValue != null){
                        // A non-null duration is restored with a normal setValue, unlike the null
                        // case below.
                        model.setValue("absoluteduration",oldValue, curIndex);
                    }else{
                        model.beginInit();
                        model.setValue("absoluteduration", oldValue, curIndex);
                        model.endInit();
                        this.getView().updateView("absoluteduration",curIndex);
                    }
                    this.getView().showTipNotification(e1.getMessage());
                }
                break;
            case "relativeduration":
                calculatePlanStartTimeByPreTaskAndLogical(curIndex);
                break;

            case "multicooperationperson":
                checkResponsiblePerson("multicooperationperson",curIndex);
                break;
            case "responsibleperson":
                checkResponsiblePerson("responsibleperson",curIndex);
                break;
            case "transactiontype":
                // Uses the entry's current row rather than curIndex from the change set.
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("taskentity");
                Object trans = model.getValue("transactiontype", entryCurrentRowIndex);
                boolean deleteEntry = true;
                if (null!=trans){
                    DynamicObjectCollection transactionType = (DynamicObjectCollection) trans;
                    for(DynamicObject tx :transactionType){
                        Long baseDataId = tx.getLong("fbasedataid_id");
                        // One load per selected transaction type.
                        DynamicObject txType = BusinessDataServiceHelper.loadSingle(baseDataId,MetaDataUtil.getEntityId(getAppId(), "transactiontype"));
                        if (Objects.equals(TransactionTypeEnum.RESULT.getValue(),txType.get("number"))) {
                            deleteEntry = false;
                        }
                    }
                }
                // The result document entry is kept only if at least one selected type has the
                // RESULT number. An empty or null selection clears it.
                if(deleteEntry) {
                    //如果不存在成果类的事务类型，则清除成果文档分录的数据
                    model.deleteEntryData("taskresultdocentry");
                }
                setTransactionEntryEnable(entryCurrentRowIndex);
                break;
            case "relatedmastertask":
                Object relatedmastertaskId = this.getModel().getValue("relatedmastertask_id");
                // On a duplicate plan, the previous related master task is put back and nothing
                // else in this case runs.
                if(checkExistSamePlan()) {
                    this.getModel().setValue("relatedmastertask",changeSet.getOldValue() );
                    return;
                }
                DynamicObject relatedmastertask = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "task"),
                        "majortype",new QFilter[]{new QFilter("id", "=", relatedmastertaskId)});
                //清空专业类型字段
                this.getModel().setValue("majortype",null);
                //通过选择的关联主项任务来更新专业类型字段，任务无专业类型时取默认专业类型
                if (relatedmastertask!=null) {
                    Object majortype = relatedmastertask.get("majortype");
                    if (majortype == null) {
                        // Only the id is loaded, which is enough to set the reference field.
                        majortype = BusinessDataServiceHelper.loadSingle(MetaDataUtil.getEntityId(getAppId(), "majortype")
                                , "id", new QFilter[]{new QFilter("id", "=", MAJORPLANID)});
                    }
                    this.getModel().setValue("majortype",majortype);
                }
                model.setValue("billname", createSpecialPlanName());
                break;
            case "name": {
                Object newValue1 = changeSet.getNewValue();
                if(newValue1==null)return;
                IDataEntityProperty localeIdProperty=((LocaleDynamicObjectCollection)newValue1).getLocaleIdProperty();
                String localeValue= (String) ((LocaleDynamicObjectCollection)newValue1).getCurrentLocaleValue(localeIdProperty);
                //查找当前语言对应的名称
                Optional<String> newOptional = ((LocaleDynamicObjectCollection)newValue1).stream().
                        filter(dyn -> dyn.getString("localeid").equals(localeValue)).map(dyn -> {
                    return dyn.getString("name");
                }).findFirst();
                //不存在当前语言的名称，不进行任务名称是否重复校验
                if (!newOptional.isPresent()) return;
                //返回当前语言的名称
                String newName = newOptional.get();
                if (StringUtils.isBlank(newName)) {
                    return;
                }
                DynamicObjectCollection entryEntity =   this.getModel().getEntryEntity("taskentity");
                for(int i=0;i<entryEntity.size();i++){
                    DynamicObject dyn= (DynamicObject) entryEntity.get(i);
                    ILocaleString localeString=dyn.getLocaleString("name");
                    //返回的是当前用户登录语言下的值，不是中文值
                    String localeValue1=localeString.getLocaleValue();
                    // The other rows are compared in the user's login language, not in the locale
                    // matched above. Only the first clash is reported, and this row's name is
                    // cleared.
                    if(localeValue1.equals(newName) && i!=curIndex){
                        // Row numbers are shown 1-based. For example, curIndex 0 clashing with i 2
                        // reads as rows 1 and 3.
                        String detail = String.format(ResManager.loadKDString("“任务名称”(%1$s)已存在，请输入其他值。\n第%2$s行与第%3$s行的任务名称重复，请修改。",
                                "PmSpecialPlanEditPlugin_2", "pmgt-pmpt-formplugin", new Object[0]), newName, curIndex + 1, i + 1);
                        String text = ResManager.loadKDString("任务名称已存在。", "PmSpecialPlanEditPlugin_61", "pmgt-pmpt-formplugin", new Object[0]);
                        this.getView().showConfirm(text, detail, MessageBoxOptions.OK, ConfirmTypes.Default,
                                new ConfirmCallBackListener("name", this));

                        this.getModel().setValue("name",null,curIndex);
                        break;
                    }
                }

                break;
            }
            case "attachtype":
                Object newValue2 = changeSet.getNewValue();
                PmPlanAchieveHelper.setTemplateFile(this.getView(), curIndex,"templatefile",(DynamicObject) newValue2,
                        "resultname", "taskresultdocentry");
                break;
            case "number":
                if (newValue != null){
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentity");
                    int i=0;
                    for(DynamicObject obj : entryEntity){
                        // Codes are compared ignoring case, so "T01" and "t01" clash. Rows with a
                        // relationtask are never treated as duplicates, but i still counts them,
                        // so the row numbers in the message stay 1-based entry positions.
                        if(obj.get("number") != null && obj.getString("number")
                                .equalsIgnoreCase((String)newValue) && curIndex != i && obj.get("relationtask")==null){
                            String detail = String.format(ResManager.loadKDString("第%2$s行与第%3$s行的任务编码重复，任务编码均为“%1$s”。",
                                    "PmSpecialPlanEditPlugin_47", "pmgt-pmpt-formplugin", new Object[0]), newValue, curIndex + 1, i + 1);
                            this.getView().showTipNotification(detail);
                            this.getModel().setValue("number", null, curIndex);
                            break;
                        }
                        i++;
                    }
                }
                break ;

            default:
                break;
        }
    }

    @NotNull
    protected List<QFilter> getPreChangePlanFilters(IDataModel model) {
        // These filters are passed together to one query, so a plan must match all four. The
        // project must already be set, since its primary key is read without a null check.
        List<QFilter> qFilters = new ArrayList<>(10);
        DynamicObject majorType = (DynamicObject) getModel().getDataEntity().getDynamicObject("majortype");
        DynamicObject project2 = (DynamicObject) model.getValue("project");
        QFilter filter1 = new QFilter("project", "=", project2.getPkValue());
        // A missing major type becomes a filter on null rather than dropping the condition.
        QFilter filter2 = new QFilter("majortype", "=", majorType!=null?majorType.getPkValue():null);
        // Only published plans count as a pre-change plan.
        QFilter filter3 = new QFilter("planstatus", "=", PlanEnum.PUBLISHED.getValue());
        QFilter filter4 = null;
        DynamicObject relatedMasterTask = getModel().getDataEntity().getDynamicObject("relatedmastertask");
        if (relatedMasterTask != null) {
            relatedMasterTask = BusinessDataServiceHelper.loadSingle
                    (MetaDataUtil.getEntityId(getAppId(), "task"),
                            "prechangetask,sourcetask", new QFilter[]{new QFilter("id", "=", relatedMasterTask.getLong("id"))});
            if (relatedMasterTask != null) {
                // 优先查sourceTask
                DynamicObject sourceTask = relatedMasterTask.getDynamicObject("sourcetask");
                if (sourceTask != null) {
                    Set<Long> taskIdSet = new HashSet<>(16);
                    DynamicObjectCollection sameSourceTaskCol = QueryServiceHelper.
                            query(MetaDataUtil.getEntityId(getAppId(), "task"),
                                    "id", new QFilter[]{new QFilter("sourcetask", "=", sourceTask.getPkValue())});
                    for (DynamicObject sameSourceTask : sameSourceTaskCol) {
                        taskIdSet.add(sameSourceTask.getLong("id"));
                    }
                    // Plans attached to any task that shares this task's source task count as the
                    // same plan. Matching on the single task id alone would miss plans linked to
                    // other tasks from the same source.
                    filter4 = new QFilter("relatedmastertask", "in", taskIdSet);
                } else {
                    filter4 = new QFilter("relatedmastertask", "=", relatedMasterTask.getPkValue());
                }
            }
        } else {
            // With no related master task, only plans whose relatedmastertask is 0 match, which
            // keeps plans tied to a task out of the result.
            filter4 = new QFilter("relatedmastertask", "=", 0L);
        }
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(filter3);
        qFilters.add(filter4);
        return qFilters;
    }
}
