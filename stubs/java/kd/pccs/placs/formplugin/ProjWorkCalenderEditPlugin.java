package kd.pccs.placs.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;

/**
 * Stand-in for the other application's work calendar page: a lazy org tree {@code orgtree} whose
 * root is the current org (or the top org of the functional view), built through
 * {@code changeMapToTreeNode} and shown open, with a search box {@code treesearchap}. Choosing a node opens the
 * calendar settings of that org or project through {@code showForm}.
 */
public class ProjWorkCalenderEditPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {

    protected static final String TREE = "orgtree";

    protected String getAppId() {
        String formId = getView().getFormShowParameter().getFormId();
        return formId.substring(0, formId.indexOf('_'));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl(TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        Search search = getControl("treesearchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(rootOrgId(), "bos_org");
        if (org == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("id", String.valueOf(org.getPkValue()));
        map.put("name", org.getString("name"));
        map.put("parentid", "");
        map.put("isleaf", "0");
        TreeNode root = changeMapToTreeNode(map);
        root.setIsOpened(true);
        TreeView treeView = getControl(TREE);
        treeView.addNode(root);
        treeView.focusNode(root);
    }

    private Object rootOrgId() {
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            return orgId;
        }
        DynamicObject[] tops = BusinessDataServiceHelper.load("bos_org_structure", "org",
                new QFilter[] {new QFilter("view.treetype", "=", "15"), new QFilter("parent", "is null", null)}, "longnumber");
        return tops.length == 0 ? 0L : tops[0].getDynamicObject("org").getPkValue();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
    }

    /** Choosing an org or a project opens its calendar settings. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", String.valueOf(e.getNodeId()));
        showForm(MetaDataUtil.getEntityId(getAppId(), "projworkcalendarset"), params, new CloseCallBack(this, "calendarset"), ShowType.Modal);
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
    }

    protected TreeNode changeMapToTreeNode(Map<String, String> map) {
        return null;
    }

    protected String getProjectName(DynamicObject project) {
        return project.getString("name");
    }

    /** A node the tree shows, by its id. */
    protected TreeNode getCurTreeNode(String nodeId) {
        TreeView treeView = getControl(TREE);
        return treeView.getNode(nodeId);
    }
}
