/*
 * Tests the mobile report edit form pmpt_taskreport_mob. The tests check which task a new report
 * is filled from, given the pkId, busiType and taskId custom parameters. They also check how the
 * doreport operation ends, and the record list shown by reportrecordbtn. Every form opened by open
 * registers a close callback that appends to closedEvents. That lets the tests check whether the
 * form closed itself and what data it returned to its caller.
 */
package kd.pmgt.pmpt.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

class PmTaskReportEditMobPluginTest {

    /**
     * Holds the close events of the forms this test opened; JUnit creates a fresh instance, and so
     * an empty list, for each test.
     */
    private final List<ClosedCallBackEvent> closedEvents = new ArrayList<>();
    private Object user;
    private Object pour;
    private Object frame;

    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        user = save("bos_user", "number", "u1", "name", "Zhang");
        RequestContext.get().setUserId(user.toString());
        // Percent is stored as a Long, which matches the 40L the form is expected to copy into the
        // report.
        pour = save("pmpt_task", "name", "Pour foundation", "percent", 40L);
        frame = save("pmpt_task", "name", "Erect frame", "percent", 10L);
    }

    @Test
    void taskIdFillsTheReportFromTheTask() {
        FormView view = open("taskId", pour);

        assertEquals(pour, ((DynamicObject) view.getModel().getValue("task")).getPkValue());
        assertEquals(40L, view.getModel().getValue("percent"));
        assertEquals(user, ((DynamicObject) view.getModel().getValue("huibaoperson")).getPkValue());
    }

    @Test
    void pkIdWithBusiTypeWinsOverTaskIdAndNeitherLeavesTheNewReport() {
        // With busiType task the task comes from pkId (Pour), even though taskId names Frame.
        // Without busiType the taskId (Frame) is used.
        assertEquals(pour, taskOf(open("pkId", pour.toString(), "busiType", "task", "taskId", frame)));
        assertEquals(frame, taskOf(open("pkId", pour.toString(), "taskId", frame)));

        // With no parameters the report has no task, but the reporter is still filled with the
        // current user.
        FormView blank = open();
        assertNull(blank.getModel().getValue("task"));
        assertEquals(user, ((DynamicObject) blank.getModel().getValue("huibaoperson")).getPkValue());
    }

    @Test
    void reportOpenedByTaskIdTellsTheParentAndCloses() {
        FormView view = open("taskId", pour);
        view.getModel().setValue("reportdesc", "Half poured");

        // A report opened by taskId shows the success tip, closes itself and returns reportRefresh
        // = true to its caller.
        view.invokeOperation("doreport");

        assertTrue(view.getRecords().contains("success: 汇报成功。"));
        assertTrue(view.isClosed());
        assertEquals(1, closedEvents.size());
        assertEquals(Boolean.TRUE, ((Map<?, ?>) closedEvents.get(0).getReturnData()).get("reportRefresh"));
        assertEquals(1, reportsOf(pour).length);
    }

    @Test
    void reportOpenedByPkIdStaysOpen() {
        // Opened by pkId, the same successful report leaves the form open and fires no close
        // callback.
        FormView view = open("pkId", pour.toString(), "busiType", "task");
        view.getModel().setValue("reportdesc", "Half poured");

        view.invokeOperation("doreport");

        assertTrue(view.getRecords().contains("success: 汇报成功。"));
        assertFalse(view.isClosed());
        assertTrue(closedEvents.isEmpty());
        assertEquals(1, reportsOf(pour).length);
    }

    @Test
    void failedReportNeitherTipsNorCloses() {
        FormView view = open("taskId", pour);

        // No reportdesc is set here, and the operation fails with no tip, no close and no stored
        // report.
        assertFalse(view.invokeOperation("doreport").isSuccess());

        assertFalse(view.getRecords().contains("success: 汇报成功。"));
        assertFalse(view.isClosed());
        assertTrue(closedEvents.isEmpty());
        assertEquals(0, reportsOf(pour).length);
    }

    @Test
    void recordButtonListsTheTasksReportsNewestFirst() {
        // Two reports for Pour (dated 1000 and 2000) and one for Frame. The list must keep only
        // Pour's reports, newest first.
        save("pmpt_taskreport", "task", pour, "huibaoperson", user, "percent", 20L, "reportdesc", "dug", "reportdate", new Date(1000L));
        save("pmpt_taskreport", "task", pour, "huibaoperson", user, "percent", 40L, "reportdesc", "poured", "reportdate", new Date(2000L));
        save("pmpt_taskreport", "task", frame, "percent", 10L, "reportdesc", "ordered", "reportdate", new Date(3000L));
        FormView view = open("taskId", pour);

        view.click("reportrecordbtn");

        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection("recordentry");
        assertEquals(2, rows.size());
        assertEquals("poured", rows.get(0).get("recorddesc"));
        assertEquals("dug", rows.get(1).get("recorddesc"));
        assertEquals(user, rows.get(0).getDynamicObject("recordperson").getPkValue());

        // A form opened by pkId fills no record rows when the button is clicked.
        FormView byPkId = open("pkId", pour.toString(), "busiType", "task");
        byPkId.click("reportrecordbtn");
        assertTrue(byPkId.getModel().getDataEntity().getDynamicObjectCollection("recordentry").isEmpty());
    }

    /**
     * params holds custom-parameter key/value pairs and must have an even length. The close
     * callback is registered under the action id "report".
     */
    private FormView open(Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmpt_taskreport_mob");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                closedEvents.add(event);
            }
        }, "report"));
        return FormView.open(parameter, line -> { });
    }

    private static Object taskOf(FormView view) {
        return ((DynamicObject) view.getModel().getValue("task")).getPkValue();
    }

    /**
     * Returns every stored report whose task equals the given key, so tests can count what
     * doreport saved.
     */
    private static DynamicObject[] reportsOf(Object task) {
        return EntityStore.query("pmpt_taskreport", new QFilter[] {new QFilter("task", "=", task)}, null)
                .toArray(new DynamicObject[0]);
    }

    /**
     * Unlike the shared helper, this save sets every pair as a plain field value and has no
     * handling of "+" entry keys.
     */
    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1]);
        }
        return EntityStore.save(model.getDataEntity());
    }
}
