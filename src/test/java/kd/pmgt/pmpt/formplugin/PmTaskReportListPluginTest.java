/*
 * Tests the task report list form pmpt_taskreportlist against the in-memory EntityStore. Each test
 * starts from the records saved in saveRecords, with Li as the current user. It may switch users
 * through RequestContext, then opens the list and checks which task names appear, which filter
 * options are offered, and what the row links and operations open. The save helper is imported
 * from PmTaskReportViewFormPluginTest, so both classes build records the same way. The names, pks
 * and values helpers flatten rows or combo items into lists, so each assertion compares a whole
 * ordered list.
 */
package kd.pmgt.pmpt.formplugin;

import static kd.pmgt.pmpt.formplugin.PmTaskReportViewFormPluginTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;

class PmTaskReportListPluginTest {

    /**
     * Primary keys of the shared records, returned by save and refilled before every test.
     */
    private Object hq;
    private Object deptA;
    private Object li;
    private Object wang;
    private Object tower;
    private Object bridge;
    private Object result;
    private Object dig;
    private Object pour;

    @BeforeEach
    void saveRecords() {
        // Clearing the store first keeps records saved by an earlier test out of this test's list
        // rows.
        EntityStore.clear();
        hq = save("bos_org", "name", "HQ");
        deptA = save("bos_org", "name", "Dept A", "parent", hq);
        Object deptB = save("bos_org", "name", "Dept B");
        // In save, each key starting with "+" creates a new entry row, and the null after it only
        // fills the value slot of the pair.
        li = save("bos_user", "name", "Li", "+entryentity", null, "dpt", hq, "isincharge", true);
        wang = save("bos_user", "name", "Wang", "+entryentity", null, "dpt", deptB);
        tower = save("bd_project", "name", "Tower A", "pmascreateorg", hq, "status", "C", "enable", "1");
        bridge = save("bd_project", "name", "Bridge B", "pmascreateorg", deptB, "status", "C", "enable", "1");
        result = save("pmpt_transactiontype", "name", "Result", "enable", "1");
        save("pmpt_majortype", "name", "Civil", "enable", "1");
        // Dig, Pour and Paint are the latest checked (status C) tasks. Old is not latest and Draft
        // is status A, and test one shows neither of them in Li's list.
        dig = save("pmpt_task", "name", "Dig", "responsibledept", deptA, "project", tower, "islatest", true, "status", "C", "percent", 40,
                "riskcolor", "red", "transactiontype", result);
        pour = save("pmpt_task", "name", "Pour", "responsibledept", deptB, "responsibleperson", wang, "project", bridge, "islatest", true,
                "status", "C", "percent", 0);
        save("pmpt_task", "name", "Paint", "responsibledept", deptB, "sharer", wang, "project", bridge, "islatest", true, "status", "C");
        save("pmpt_task", "name", "Old", "responsibledept", deptA, "project", tower, "islatest", false, "status", "C");
        save("pmpt_task", "name", "Draft", "responsibledept", deptA, "project", tower, "islatest", true, "status", "A");
        // Li is the default user; tests that switch to Wang switch back when they need Li again.
        RequestContext.get().setUserId(li.toString());
    }

    @Test
    void usersSeeTheLatestCheckedTasksOfTheirDepartmentsRolesAndProjects() {
        // Li is in charge at HQ, the parent of Dept A, yet only Dig shows: Old drops out as not
        // latest and Draft as unchecked.
        assertEquals(Arrays.asList("Dig"), names(open()));

        RequestContext.get().setUserId(wang.toString());
        ListView list = open();
        assertEquals(Arrays.asList("Pour", "Paint"), names(list));
        // Logical value "1" keeps Pour, where Wang is the responsible person, and drops Paint,
        // where he is only the sharer. Adding "3" brings Paint back.
        list.setFilterValue("logical", Arrays.asList("1"));
        assertEquals(Arrays.asList("Pour"), names(list));
        list.setFilterValue("logical", Arrays.asList("1", "3"));
        assertEquals(Arrays.asList("Pour", "Paint"), names(list));
        list.setFilterValue("logical", Collections.emptyList());
        // Neither Pour nor Paint sets a riskcolor, so the nocolor filter keeps both rows.
        list.setFilterValue("riskcolor", Arrays.asList("nocolor"));
        assertEquals(Arrays.asList("Pour", "Paint"), names(list));

        // A view permission on bd_project for HQ lets Wang also see Dig, whose project Tower A was
        // created by HQ.
        save("perm_userperm", "user", wang, "org", hq, "entity", "bd_project", "permitem", "view");
        assertEquals(Arrays.asList("Dig", "Pour", "Paint"), names(open()));
        // Making Li an in-charge team member of Bridge B adds that project's tasks, Pour and
        // Paint, to his list.
        save("pmas_nowteam", "member", li, "project", bridge, "ischarge", true);
        RequestContext.get().setUserId(li.toString());
        assertEquals(Arrays.asList("Dig", "Pour", "Paint"), names(open()));
    }

    @Test
    void filterContainerOffersPermittedProjectsMajorTypesTheDefaultProjectAndBusinessTypes() {
        save("perm_userperm", "user", li, "org", hq, "entity", "pmpt_task", "permitem", "view");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_taskreportlist");
        // The project custom parameter becomes the default value of the first column in the second
        // filter grid, as checked below.
        parameter.setCustomParam("project", "Bridge B");
        ListView list = (ListView) FormView.open(parameter, line -> { });

        FilterContainer container = list.getControl("filtercontainerap");
        List<CommonFilterColumn> columns = new ArrayList<>();
        ((FilterGridView) container.getItems().get(0)).getItems().forEach(c -> columns.add((CommonFilterColumn) c));
        // The first column offers only Tower A. Bridge B was created by Dept B, which lies outside
        // HQ where Li holds the permission.
        assertEquals(Arrays.asList(tower.toString()), values(columns.get(0).getComboItems()));
        assertEquals(tower.toString(), JSON.parseArray(list.getPageCache().get("projectitem")).get(0));
        // Civil is the only pmpt_majortype record, so the sixth column has exactly one combo item.
        assertEquals(1, columns.get(5).getComboItems().size());
        assertEquals("transactiontype", columns.get(columns.size() - 1).getFieldName());
        assertEquals(Arrays.asList(result.toString()), values(columns.get(columns.size() - 1).getComboItems()));
        assertEquals("Bridge B", ((CommonFilterColumn) ((FilterGridView) container.getItems().get(1)).getItems().get(0)).getDefaultValue());
        // With the default project Bridge B, Li sees no rows, because none of his visible tasks
        // belong to that project.
        assertTrue(names(list).isEmpty());

        list.setFilterValue("project.name", Arrays.asList("Tower A"));
        assertEquals(Arrays.asList("Dig"), names(list));
        // Plain is a new transaction type that no task uses, so filtering on it empties the list.
        list.setFilterValue("transactiontype", Arrays.asList(String.valueOf(save("pmpt_transactiontype", "name", "Plain"))));
        assertTrue(names(list).isEmpty());
    }

    @Test
    void percentOpensTheNewestCheckedReportOrSaysThereIsNone() {
        // The newest of Dig's three reports is a draft (billstatus A). Opening percent must
        // therefore skip it and show "second", the newest checked one.
        save("pmpt_taskreport", "task", dig, "billstatus", "C", "reportdesc", "first", "modifytime", new Date(1000L));
        save("pmpt_taskreport", "task", dig, "billstatus", "C", "reportdesc", "second", "modifytime", new Date(2000L));
        save("pmpt_taskreport", "task", dig, "billstatus", "A", "reportdesc", "draft", "modifytime", new Date(3000L));
        // Frame v3 is the latest version, but its only report hangs on v2. The link reaches that
        // report through the sourcetask that v2 and v3 share.
        Object original = save("pmpt_task", "name", "Frame v1", "status", "C");
        Object v2 = save("pmpt_task", "name", "Frame v2", "status", "C", "sourcetask", original);
        save("pmpt_task", "name", "Frame v3", "responsibledept", deptA, "status", "C", "islatest", true, "sourcetask", original, "percent", 50);
        save("pmpt_taskreport", "task", v2, "billstatus", "C", "reportdesc", "frame half", "auditdate", new Date(500L));
        ListView list = open();
        assertEquals(Arrays.asList("Dig", "Frame v3"), names(list));

        // link(column, row) clicks the percent cell of that row; here rows 0 and 1 are Dig and
        // Frame v3.
        list.link("percent", 0);
        assertEquals("second", list.getActiveView().getModel().getValue("reportdesc"));
        list.getActiveView().close();
        list.link("percent", 1);
        assertEquals("frame half", list.getActiveView().getModel().getValue("reportdesc"));
        list.getActiveView().close();

        // In Wang's list row 0 is Pour, which has no report, so the list shows the no-report
        // message instead of opening a form.
        RequestContext.get().setUserId(wang.toString());
        list = open();
        list.link("percent", 0);
        assertTrue(list.getRecords().contains("message: 任务暂无汇报记录。"));
    }

    @Test
    void meetingCountOpensTheTaskViewOnItsResolutions() {
        // Fix names Dig as its meettask, so Dig's task view must list Fix in its meetingentity
        // rows.
        Object fix = save("pmpt_task", "name", "Fix", "status", "C", "meettask", dig);
        ListView list = open();
        list.link("meetassigncount", 0);
        FormView view = list.getActiveView();
        assertEquals(dig, view.getModel().getDataEntity().getPkValue());
        assertEquals(fix, view.getModel().getEntryEntity("meetingentity").get(0).getDynamicObject("meettask").getPkValue());
    }

    @Test
    void szgxOffersTheUsersOfTheUsersOrgRange() {
        ListView list = open();
        // The szgx operation opens a bos_user list holding only Li, not Wang, whose department
        // Dept B lies outside Li's HQ.
        list.invokeOperation("szgx");
        ListView users = (ListView) list.getActiveView();
        assertEquals("bos_user", ((ListShowParameter) users.getFormShowParameter()).getBillFormId());
        assertEquals(Arrays.asList(li), pks(users));
    }

    @Test
    void aReportCompletingATaskCarriesTheCompletionToRelatedTasksTheStageAndTheWbs() {
        // The stage starts at 20% and the WBS at 20%; the assertions after the loop show both
        // rising to 100 once Pile is reported complete.
        Object stage = save("pmas_prostatus", "project", tower, "statuspercent", 20);
        Object wbs = save("pmbs_wbs", "name", "Piling", "project", tower, "projectstatus", stage, "schedule", 20);
        Object task = save("pmpt_task", "name", "Pile", "responsibledept", deptA, "project", tower, "projectstatus", stage,
                "islatest", true, "status", "C", "percent", 40, "responsibleperson", li);
        // Pile v2 (a draft version through sourcetask) and Pile (split) (through relationtask) are
        // the related tasks that must receive the completion.
        Object draftVersion = save("pmpt_task", "name", "Pile v2", "status", "A", "sourcetask", task);
        Object split = save("pmpt_task", "name", "Pile (split)", "status", "C", "relationtask", task,
                "+taskresultdocentry", null, "resultname", "Pile log");
        // Fence names Li only as a co-worker, through multicooperationperson.
        save("pmpt_task", "name", "Fence", "responsibledept", deptA, "islatest", true, "status", "C", "multicooperationperson", li.toString());
        ListView list = open();
        // Row 0 is a task where Li holds no role, so taskreport is refused with the roles message.
        list.select("billlistap", 0);
        list.invokeOperation("taskreport");
        assertTrue(list.getRecords().contains("message: 只有任务的责任人、协办人和共享人，才能汇报该任务。"));
        // Row 2 opens a report whose percent and iscomplete fields are locked, while row 1 below
        // allows a full completing report.
        list.select("billlistap", 2);
        list.invokeOperation("taskreport");
        assertTrue(!list.getActiveView().isEnable("percent") && !list.getActiveView().isEnable("iscomplete"));
        list.getActiveView().close();
        list.select("billlistap", 1);
        list.invokeOperation("taskreport");
        FormView report = list.getActiveView();
        report.getModel().setValue("percent", 100);
        report.getModel().setValue("iscomplete", true);
        report.getModel().setValue("completetime", new Date(8000L));
        report.getModel().setValue("reportdesc", "Piles in");
        // Auditing a report with 100 percent and iscomplete set is what writes the completion onto
        // the tasks, the stage and the WBS checked below.
        assertTrue(report.invokeOperation("audit").isSuccess());
        report.close();

        // Each of Pile, its draft version and its split task must show 100 percent, the report's
        // completion time as realendtime and its description as completedescription.
        for (Object id : Arrays.asList(task, draftVersion, split)) {
            DynamicObject saved = EntityStore.load("pmpt_task", id);
            assertEquals(new BigDecimal(100), saved.getBigDecimal("percent"));
            assertEquals(new Date(8000L), saved.getDate("realendtime"));
            assertEquals("Piles in", saved.get("completedescription"));
        }
        assertEquals(new BigDecimal(100), EntityStore.load("pmas_prostatus", stage).getBigDecimal("statuspercent"));
        assertEquals(new BigDecimal(100), EntityStore.load("pmbs_wbs", wbs).getBigDecimal("schedule"));
        // The WBS keeps its name while its schedule is rewritten.
        assertEquals("Piling", EntityStore.load("pmbs_wbs", wbs).getString("name"));
        // The split task's existing result-doc row is kept as the only row, with no extra rows
        // added.
        assertEquals(1, EntityStore.load("pmpt_task", split).getDynamicObjectCollection("taskresultdocentry").size());
    }

    /**
     * Opens the list with the current RequestContext user and a consumer that ignores every output
     * line.
     */
    private static ListView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_taskreportlist");
        return (ListView) FormView.open(parameter, line -> { });
    }

    /**
     * Collects the name of each row in display order, so callers can compare both membership and
     * ordering.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        list.getRows().forEach(row -> names.add(row.getString("name")));
        return names;
    }

    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        list.getRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    /**
     * Reduces combo items to their values, which for these filters are record keys as strings.
     */
    private static List<String> values(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        items.forEach(item -> values.add(item.getValue()));
        return values;
    }
}
