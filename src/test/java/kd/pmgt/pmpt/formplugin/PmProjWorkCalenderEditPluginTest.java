/*
 * Tests the project work calendar form (pmpt_projworkcalendar): an org tree that adds projects and
 * sub-orgs as nodes are expanded, a search box that steps through matches, and node clicks that
 * open a calendar set bill. The setup builds a four-org tree under Group, with the current user
 * holding rights there. It adds projects at three levels plus a status A draft, and two calendar
 * sets: a shared one for East and an individual one for West.
 */
package kd.pmgt.pmpt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.EntityStore;

class PmProjWorkCalenderEditPluginTest {

    private Object group;
    private Object east;
    private Object west;
    private Object shanghai;
    private Object bridge;
    private Object bridgeEast;
    private Object tunnel;
    private Object eastCalendar;

    @BeforeEach
    void saveRecords() {
        EntityStore.clear();
        Object user = save("bos_user", "number", "u1", "name", "Zhang");
        save("bos_org_viewschema", "number", "15", "treetype", "15");
        group = save("bos_org", "number", "G", "name", "Group");
        east = save("bos_org", "number", "E", "name", "East Branch", "parent", group);
        west = save("bos_org", "number", "W", "name", "West Branch", "parent", group);
        shanghai = save("bos_org", "number", "S", "name", "Shanghai", "parent", east);
        RequestContext.get().setUserId(user.toString());
        RequestContext.get().setOrgId((Long) group);
        // Both permission rows are granted at Group, which is also set as the current org.
        save("perm_userperm", "user", user, "org", group, "entity", "pmpt_projworkcalendar", "permitem", "view");
        save("perm_userperm", "user", user, "org", group, "entity", "pmpt_projworkcalendar", "permitem", "47150e89000000ac");
        bridge = save("bd_project", "name", "Bridge", "pmascreateorg", group, "status", "C", "enable", "1");
        bridgeEast = save("bd_project", "name", "Bridge East", "pmascreateorg", east, "status", "C", "enable", "1");
        tunnel = save("bd_project", "name", "Tunnel", "pmascreateorg", shanghai, "status", "C", "enable", "1");
        // The draft project (status A) under West never appears in the tree or in search hits.
        save("bd_project", "name", "Bridge draft", "pmascreateorg", west, "status", "A", "enable", "1");
        // East's calendar is shared (isindividuation 0) and West's is individual; clicking West
        // therefore opens a new bill.
        eastCalendar = save("pmpt_projworkcalendarset", "name", "East", "org", east, "isindividuation", "0");
        save("pmpt_projworkcalendarset", "name", "West own", "org", west, "isindividuation", "1");
    }

    @Test
    void expandingAnOrgListsItsPermittedProjectsThenItsSubOrgsOnce() {
        FormView view = open();
        TreeView tree = view.getControl("orgtree");
        // Project nodes use the project key plus the suffix proj, and org nodes use the bare key.
        // West has no children because its only project is a draft, while East shows that it can
        // be expanded.
        assertNotNull(tree.getNode(bridge + "proj"));
        assertNull(tree.getNode(west.toString()).getChildren());
        assertNotNull(tree.getNode(east.toString()).getChildren());

        // Expanding East adds its project, coloured blue, and Shanghai beneath it. Expanding East
        // again or a project node adds no record, so each org is loaded once.
        tree.expandNode(east.toString());
        assertEquals("blue", tree.getNode(bridgeEast + "proj").getColor());
        assertEquals(east.toString(), tree.getNode(shanghai.toString()).getParentid());
        assertNotNull(tree.getNode(shanghai.toString()).getChildren());
        int shown = view.getRecords().size();
        tree.expandNode(east.toString());
        tree.expandNode(bridgeEast + "proj");
        assertEquals(shown, view.getRecords().size());
    }

    @Test
    void searchMovesToEachHitInTurnLoadingTheTreeOnTheWay() {
        FormView view = open();
        TreeView tree = view.getControl("orgtree");
        Search search = view.getControl("treesearchap");

        // A search reaches Tunnel although Shanghai has not been expanded. Repeating a term steps
        // through its hits and wraps around: Bridge, Bridge East, then Bridge again.
        search.enter("Tunnel");
        assertEquals(tunnel + "proj", tree.getFocusNodeId());
        search.enter("Bridge");
        assertEquals(bridge + "proj", tree.getFocusNodeId());
        search.enter("Bridge");
        assertEquals(bridgeEast + "proj", tree.getFocusNodeId());
        search.enter("Bridge");
        assertEquals(bridge + "proj", tree.getFocusNodeId());
        search.enter("Shanghai");
        assertEquals(shanghai.toString(), tree.getFocusNodeId());
        // With no hit a tip is recorded; a project under a frozen org is not a hit and leaves the
        // focus where it was.
        search.enter("Nowhere");
        assertTrue(view.getRecords().contains("tip: 搜索已完成，未找到匹配项。"));
        Object frozen = save("bos_org", "number", "F", "name", "Frozen", "parent", group, "isfreeze", "1");
        save("bd_project", "name", "Polar", "pmascreateorg", frozen, "status", "C", "enable", "1");
        search.enter("Polar");
        assertEquals(shanghai.toString(), tree.getFocusNodeId());
    }

    @Test
    void anotherPageKeepsItsOwnHitsAndNodes() {
        FormView view = open();
        TreeView tree = view.getControl("orgtree");
        Search search = view.getControl("treesearchap");
        // This page's hits stand at Bridge with East loaded. A search on a second page does not
        // reset them, so the next Bridge moves on to Bridge East.
        search.enter("Bridge");
        tree.expandNode(east.toString());

        open().<Search>getControl("treesearchap").enter("West");
        search.enter("Bridge");
        assertEquals(bridgeEast + "proj", tree.getFocusNodeId());
    }

    @Test
    void choosingANodeOpensItsSharedCalendarForEditOrANewOne() {
        FormView view = open();
        TreeView tree = view.getControl("orgtree");

        // East has a shared calendar, so it opens for edit with the org key as a string param and
        // a close callback.
        tree.clickNode(east.toString());
        BillShowParameter shown = (BillShowParameter) view.getChildView().getFormShowParameter();
        assertEquals("pmpt_projworkcalendarset", shown.getFormId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(eastCalendar, view.getChildView().getModel().getDataEntity().getPkValue());
        assertEquals(east.toString(), shown.getCustomParam("orgId"));
        assertNotNull(shown.getCloseCallBack());

        // West has only an individual calendar, so a new bill opens with its key still 0.
        tree.clickNode(west.toString());
        assertEquals(OperationStatus.ADDNEW, view.getChildView().getFormShowParameter().getStatus());
        assertEquals(0L, view.getChildView().getModel().getDataEntity().getPkValue());

        // A project's own shared calendar is found by its project field once the node has been
        // loaded by expanding East and Shanghai.
        Object tunnelCalendar = save("pmpt_projworkcalendarset", "name", "Tunnel", "project", tunnel, "isindividuation", "0");
        tree.expandNode(east.toString());
        tree.expandNode(shanghai.toString());
        tree.clickNode(tunnel + "proj");
        assertEquals(tunnelCalendar, view.getChildView().getModel().getDataEntity().getPkValue());
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpt_projworkcalendar");
        return FormView.open(parameter, line -> { });
    }

    /**
     * Sets every name/value pair, nulls included, and returns the saved key.
     */
    private static Object save(String entity, Object... values) {
        FormDataModel model = new FormDataModel(FormMetadata.get(entity).getDataEntityType());
        for (int i = 0; i < values.length; i += 2) {
            model.setValue((String) values[i], values[i + 1]);
        }
        return EntityStore.save(model.getDataEntity());
    }
}
