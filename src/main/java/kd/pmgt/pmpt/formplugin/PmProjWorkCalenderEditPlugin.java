/*
 * Drives a lazily loaded organization tree for the project work calendar page, adding permitted
 * projects beside sub-organizations. Expanding an org runs queryTreeNodeChildren, which turns
 * project and sub-org rows into nodes through changeMapToTreeNode; every node built there is
 * recorded in treeNodeMap, which the search, parent-expansion and ancestor-loading code all look
 * up. The tree search builds an ordered hit list once per new text, then each repeated Enter steps
 * one position further, loading missing ancestors through queryTreeNodeWithParent before focusing
 * the node. The page cache holds the last search text, the search position and markers for orgs
 * already expanded. showForm opens the calendar form in edit mode when queryCalendar finds an
 * existing shared calendar for the selected org or project.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.pccs.placs.formplugin.ProjWorkCalenderEditPlugin;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 工作日历页面
 */
public class PmProjWorkCalenderEditPlugin extends ProjWorkCalenderEditPlugin {

    /**
     * Page-cache key for the index, stored as a decimal string, of the searchResult entry that the
     * next Enter will show.
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";
    /**
     * Org structure rows give an org's parent, leaf flag and "!"-separated longnumber path, which
     * are used to place the org in the tree.
     */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Both collections belong to this page's plugin instance, so pages do not share them.
     * afterBindData clears them. searchResult holds the current search hits in order, and
     * treeNodeMap holds every node built by changeMapToTreeNode, keyed by node id.
     */
    private List<String> searchResult = new ArrayList();	
	private Map<String, TreeNode> treeNodeMap = new HashMap<>();

    /**
     * Keeps only projects the user may view that were created by exactly this org, so projects
     * created by sub-orgs appear under their own org node instead.
     */
    protected List<QFilter> getProjectFilters(Long orgId) {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        List<Long> orgList = new ArrayList<>();
        orgList.add(orgId);
        DynamicObject[] projects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true,
                this.getView().getEntityId(), "view", null);
        List<Object> projectPks = Arrays.asList(projects).stream().map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        qFilters.add(new QFilter("id", "in", projectPks));
        qFilters.add(new QFilter("pmascreateorg", "=", orgId));
        return qFilters;
    }
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Each bind starts with empty node and hit collections; the page-cache entries for the
		// search text, search position and expanded-node markers are not reset here.
		treeNodeMap.clear();
		searchResult.clear();
	}

    @SuppressWarnings("unchecked")
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        List<TreeNode> nodes = new ArrayList<>(10);
        Object parentNodeId = e.getParentNodeId();
        TreeView tv = (TreeView) e.getSource();
        // These two special nodes get no children, no expanded-node marker and no focus change.
        if ("noOrg".equals(parentNodeId) || "outOrg".equals(parentNodeId)) {
            // 全员/外部人员
        } else {
            String nodeIdStr = e.getNodeId().toString();
            // Project ids carry a "proj" suffix, such as "5001proj", and are built as leaves, so
            // there is nothing to load; returning here also keeps Long.parseLong below from
            // failing on such ids.
            if (nodeIdStr.contains("proj")) {
                return;
            }
            long nodeId = Long.parseLong(nodeIdStr);

            // A "nodeid<id>" entry means this org's children were already added; without this
            // check a second expansion would add the same projects and sub-orgs again.
            String curNodeId = this.getPageCache().get(String.format("nodeid%s", nodeId));
            if (StringUtils.isNotEmpty(curNodeId)) {
                return;
            }

            // 添加项目
            List<Map<String, String>> prosOfOrg = querySubProjectOfOrg(nodeId + "");
            for (Map<String, String> map : prosOfOrg) {
                nodes.add(changeMapToTreeNode(map));
            }
            // 查询授权的项目并分组
            List<Long> orgs = OrgViewServiceHelper.getOVSubordinateOrgs("15", nodeId); // 查询组织下所有子组织
            DynamicObject[] permProjects = this.getPermProject(orgs);
            // Projects with no creating org are dropped; the rest are grouped by creating-org id
            // as a string, matching the "id" values in the sub-org maps.
            Map<String, List<DynamicObject>> createOrgIdToProMap =
                    Arrays.stream(permProjects).filter(obj -> obj.getDynamicObject("pmascreateorg") != null)
                            .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("pmascreateorg").getString("id")));

            // 添加下级组织
            List<Map<String, String>> orgTreeData = this.getOVSubordinateOrgs(nodeId);
            for (Map<String, String> map : orgTreeData) {
                String orgId = map.get("id");
                List<DynamicObject> createOrgIdToProList = createOrgIdToProMap.get(orgId);
                // A sub-org that is marked as a leaf but created permitted projects is changed to
                // non-leaf, so changeMapToTreeNode gives it an empty child list and it can be
                // expanded to reach those projects.
                if (createOrgIdToProList != null && !createOrgIdToProList.isEmpty()) { // 存在项目授权
                    String isleaf = map.get("isleaf");
                    if (isleaf.equals("1")) {
                        map.put("isleaf", "0");
                    }
                }
                TreeNode curNode = changeMapToTreeNode(map);
                nodes.add(curNode);
            }
            // The marker is written once the children are built, so the duplicate check above
            // skips later expansions of this org.
            this.getPageCache().put(String.format("nodeid%s", nodeId), String.valueOf(nodeId));
            tv.addNodes(nodes);
            // When the event carries a parent id, focus is put back on the expanded node after the
            // new children are added.
            if (parentNodeId != null && !"".equals(parentNodeId)) {
                tv.focusNode(getCurTreeNode(nodeIdStr));
            }
        }
    }

    /**
     * 查询组织下级组织树数据
     */
    protected List<Map<String, String>> getOVSubordinateOrgs(long orgId) {
        // An org id of 0 yields no children without calling the org service.
        if (orgId == 0) {
            return new ArrayList<>(0);
        }
        return OrgViewServiceHelper.getOrgChildrenTreeData("15", orgId);
    }

    /**
     * 查询组织下项目
     */
    protected List<Map<String, String>> querySubProjectOfOrg(String orgId) {
        // Each project becomes a leaf map whose id has the "proj" suffix and whose parent is the
        // org; for example project 5001 under org 100 gives id "5001proj", parentid "100", isleaf
        // "1".
        List<QFilter> projectFilters = this.getProjectFilters(Long.parseLong(orgId));
        DynamicObject[] projects = BusinessDataServiceHelper.load("bd_project", "id,name",
                projectFilters.toArray(new QFilter[projectFilters.size()]));
        List<Map<String, String>> projList = new ArrayList<>(projects.length);
        for (int i = 0; i < projects.length; i++) {
            DynamicObject project = projects[i];
            Map<String, String> map = new HashMap<>();
            String id = project.getPkValue().toString();
            String projName = this.getProjectName(project);
            map.put("id", id + "proj");
            map.put("name", projName);
            map.put("parentid", orgId);
            map.put("isleaf", "1");
            projList.add(map);
        }
        return projList;
    }

    /**
     * The first Enter with new text builds the hit list and shows hit 0; each later Enter with the
     * same text shows the next hit, wrapping around: with 3 hits the positions go 0, 1, 2, 0.
     */
    public void search(SearchEnterEvent evt) {

        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();
        // Blank input changes neither the cached text nor the position.
        if (null == searchText || searchText.length() == 0) {
            return;
        }
        // Only the tree's search box is handled; other search controls do nothing here.
        if ("treesearchap".equals(searchKey)) {
            IFormView view = this.getView();
            TreeView treeView = view.getControl("orgtree");
            String searchPos;
            String oldSearchText = pageCache.get("old_tree_search_text_key");
            // 新搜索词与老关键字一致则查询缓存
            if (oldSearchText != null && oldSearchText.equals(searchText)) {
                // Same text as last time reuses the hit list in the field and resumes from the
                // cached position instead of querying again.
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            } else {
                pageCache.put("old_tree_search_text_key", searchText);
                searchResult = getProjectAndOrgByKey(searchText);
                searchPos = "0";
                pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            }
            // 校验搜索结果是否存在
            if (searchResult == null || searchResult.size() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。",
                                "PmProjWorkCalenderEditPlugin_1", "pmgt-pmpt-formplugin", new Object[0]));
                return;
            }
            // 展示当前位置的节点
            if (Integer.parseInt(searchPos) < searchResult.size()) {

                // Showing, focusing and then expanding each ancestor makes a node deep in the lazy
                // tree visible.
                TreeNode treeNode = searchExistsNodeFromLazyOrgTree(treeView, searchPos);
                if (treeNode != null) {
                    treeView.showNode(treeNode.getId());
                    treeView.focusNode(treeNode);
                    this.expandParentNode(treeNode, treeView);

                }
            }
            // 全部展示，无更多项目
            if (Integer.parseInt(searchPos) + 1 >= searchResult.size()) {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
            } else {
                pageCache.put(SEARCH_RESULT_LIST_POSITION, Integer.parseInt(searchPos) + 1 + "");
            }
        }

    }


	/**
	 * Resolves a search hit to a tree node, loading the lazy tree along the way if needed. Ids
	 * ending in "proj" are projects and other ids are orgs. Returns null if the project has no
	 * creating org, its creating org is not a checked, enabled, unfrozen org of the tree, or the
	 * node still could not be built.
	 */
	protected TreeNode searchExistsNodeFromLazyOrgTree(TreeView treeView, String searchPos) {
        // A project hit such as "5001proj" is split to the bare id "5001" before loading the
        // project; org hits are plain numeric org ids.
        String projectAndOrg = searchResult.get(Integer.parseInt(searchPos));
        if (projectAndOrg.contains("proj")) {
            TreeNode proTreeNode = treeNodeMap.get(projectAndOrg);
            if (proTreeNode != null) { // 项目已存在
                return proTreeNode;
            }
            // 项目不存在默认模拟懒加载展开树节点
            String proId = projectAndOrg.split("proj")[0];
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
            String createorgId = project.getString("pmascreateorg.id");
            if (StringUtils.isNotEmpty(createorgId)) {
                QFilter curorgFilter = new QFilter("org", "=", Long.parseLong(createorgId));
                // The creating org must pass getOrgCommFilter; if no matching structure row
                // exists, the project is not shown.
                DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(
                        PmProjWorkCalenderEditPlugin.ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                        new QFilter[] {curorgFilter, getOrgCommFilter()});
                if (orgStruct == null) {
                    return null;
                }
                String parentId = orgStruct.getString("parent.id");
                TreeNode treeNode = treeNodeMap.get(createorgId);
                // When the creating org has no node yet, its ancestors are loaded first so it has
                // a parent to hang from.
                if(treeNode==null) {
                    queryTreeNodeWithParent(treeView,orgStruct,parentId);
                }
                // Loading the creating org's children under its parent is what builds the project
                // node; the result is then read back from treeNodeMap, and it stays null if that
                // load did not create the node.
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNodeMap.get(projectAndOrg);
            } else {
                return null;
            }
        } else {
            // For an org hit, the org's own children are loaded too, and its ancestors are loaded
            // first when the org has no node yet.
            QFilter curorgFilter = new QFilter("org", "=", Long.parseLong(projectAndOrg));
            DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(
                    PmProjWorkCalenderEditPlugin.ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                    new QFilter[] {curorgFilter, getOrgCommFilter()});
            TreeNode treeNode = treeNodeMap.get(projectAndOrg);
            String parentId = orgStruct.getString("parent.id");
            if (treeNode != null) {
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNode;
            } else {
                queryTreeNodeWithParent(treeView, orgStruct, parentId);
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNodeMap.get(projectAndOrg);
            }
        }
    }

    /**
     * Matches org structure rows that are checked, enabled, in the "15" view and not frozen,
     * treating a null frozen flag as not frozen.
     */
    protected QFilter getOrgCommFilter() {
        QFilter commonFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter viewTypeFilter = new QFilter("view.treetype", "=", "15");
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        commonFilter.and(enableFilter).and(viewTypeFilter).and(freezeFilter.or(freezeFilter1));
        return commonFilter;
    }

    /**
     * Returns hits in a fixed order, matching projects first and then matching orgs, which is the
     * order in which repeated searches step through them.
     */
    protected List<String> getProjectAndOrgByKey(String searchText) {
        // Orgs where the user holds the given permission item determine which projects count as
        // permitted.
        List<Long> allPermOrgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                RequestContext.get().getUserId(), this.getAppId(), this.getView().getEntityId(), "47150e89000000ac");
        // 权限项目id
        DynamicObject[] allPermProject = getPermProject(allPermOrgs);
        List<Object> allPermProIdList =
                Arrays.stream(allPermProject).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 当前用户所在组织下级组织
        Long curUserOrg = RequestContext.get().getOrgId();
        List orgList = new ArrayList(1);
        orgList.add(curUserOrg);
        // Both searches are limited to the current user's org and its subordinates in view "15".
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("15"), orgList, true);
        // 下级组织过滤条件
        List<QFilter> orgFilterList = new ArrayList<>(10);
        // 项目过滤条件
        List<QFilter> proFilterList = new ArrayList<>(10);
        // 下级组织
        QFilter subOrgFilter = new QFilter("org", "in", subOrgs);
        // 下级组织创建项目
        QFilter orgFilter = new QFilter("pmascreateorg", "in", subOrgs);
        // 包含名称
        QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        // 已审核
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        // 有效
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        // 项目
        QFilter proIdFilter = new QFilter("id", "in", allPermProIdList);
        proFilterList.add(statusFilter);
        proFilterList.add(enableFilter);
        // A project matches when its name contains the text and it is checked, enabled, permitted
        // and created by one of those subordinate orgs.
        proFilterList.add(nameFilter);
        proFilterList.add(proIdFilter);
        proFilterList.add(orgFilter);
        // 职能体系
        QFilter viewTypeFilter = new QFilter("view.treetype", "=", "15");
        // 是否冻结
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        // 是否冻结或者空
        freezeFilter.or(freezeFilter1);
        // 名称
        QFilter orgnameFilter = new QFilter("org.name", "like", "%" + searchText + "%");
        orgFilterList.add(statusFilter);
        orgFilterList.add(enableFilter);
        orgFilterList.add(viewTypeFilter);
        orgFilterList.add(freezeFilter);
        // An org matches when its name contains the text and its structure row is checked,
        // enabled, in view "15", not frozen and inside the subordinate set.
        orgFilterList.add(orgnameFilter);
        orgFilterList.add(subOrgFilter);
        DynamicObject[] orgStructs = BusinessDataServiceHelper.load(
                PmProjWorkCalenderEditPlugin.ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                orgFilterList.toArray(new QFilter[orgFilterList.size()]));
        DynamicObject[] searchPros =
                BusinessDataServiceHelper.load("bd_project", "pmascreateorg, department",
                        proFilterList.toArray(new QFilter[proFilterList.size()]));
        // Project ids get the "proj" suffix here so they can be told apart from org ids later.
        List<String> projectPks = Arrays.asList(searchPros).stream().map(DataEntityBase::getPkValue)
                .map(pk -> pk.toString() + "proj").collect(Collectors.toList());
        List<String> orgPks = Arrays.asList(orgStructs).stream().map(o -> o.getString("org.id"))
                .collect(Collectors.toList());
        List<String> projectAndOrgList = new ArrayList<>(projectPks.size() + orgPks.size());
        projectAndOrgList.addAll(projectPks);
        projectAndOrgList.addAll(orgPks);
        return projectAndOrgList;
    }

    /**
     * Loads, top-down, the children of the org's ancestors so that the org's own node exists in
     * the tree.
     */
    protected void queryTreeNodeWithParent(TreeView treeView,DynamicObject orgStruct, String parentId) {
        TreeNode parentTreeNode = treeNodeMap.get(parentId);
        if (parentTreeNode==null) { // 上级组织也不存在则逐级查询定位
            String longNumber = orgStruct.getString("longnumber");
            // For a longnumber like "A!B!C!D", the loop keeps "B" and "C", leaving out the first
            // segment and the org's own number.
            String[] numbers = longNumber.split("!");
            List<String> longNumList = new ArrayList<>(10);
            for (int i = 1; i < numbers.length - 1; i++) {
                longNumList.add(numbers[i]);
            }
            QFilter viewFilter = new QFilter("view.number", "=", "15");
            QFilter numberFilter = new QFilter("org.number", "in", longNumList);
            // Rows are sorted by longnumber so each ancestor is loaded before its descendants.
            DynamicObject[] orgStructObjs = BusinessDataServiceHelper.load(
                    PmProjWorkCalenderEditPlugin.ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                    new QFilter[] {viewFilter, numberFilter}, "longnumber");
            for(DynamicObject orgStructObj : orgStructObjs) {
                String orgId = orgStructObj.getString("org.id");
                TreeNode curTreeNode = treeNodeMap.get(orgId);
                // A node with no children list or an empty one has not had its children loaded
                // yet, so only those orgs, and orgs with no node at all, are queried again.
                if(curTreeNode==null||curTreeNode.getChildren() == null || curTreeNode.getChildren().isEmpty()) {
                    String curParentId = orgStructObj.getString("parent.id");
                    treeView.queryTreeNodeChildren(curParentId,orgId);
                }
            }
        }else {
            // When the parent already has a node but its children have not been loaded, the
            // grandparent is looked up so the parent's children can be loaded beneath it.
            if (parentTreeNode.getChildren() == null || parentTreeNode.getChildren().isEmpty()) {
                QFilter viewFilter = new QFilter("view.number", "=", "15");
                QFilter numberFilter = new QFilter("org", "in", Long.parseLong(parentId));
                DynamicObject orgStructObj = BusinessDataServiceHelper.loadSingle(
                        PmProjWorkCalenderEditPlugin.ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                        new QFilter[] {viewFilter, numberFilter});
                String curParentId = orgStructObj.getString("parent.id");
                treeView.queryTreeNodeChildren(curParentId, parentId);
            }
        }
    }

    protected TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map gives null and is not recorded in treeNodeMap.
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        // A missing leaf flag counts as non-leaf; non-leaf nodes get an empty children list, which
        // marks them expandable and also lets queryTreeNodeWithParent see them as not yet loaded.
        String isleaf = map.get("isleaf");
        if (isleaf == null) {
            isleaf = "0";
        }
        if ("0".equals(isleaf)) {
            node.setChildren(new ArrayList<>());
        }
        String nodeid = map.get("id");
        if (nodeid.contains("proj")) {
            node.setColor("blue");
        }
        // Every node built here is recorded by id, replacing any earlier node with the same id.
        treeNodeMap.put(map.get("id"), node);
        return node;
    }

    /**
     * 取授权的项目
     */
    protected DynamicObject[] getPermProject(List<Long> orgList) {
        // An empty org list returns an empty array without calling the permission helper.
        if (orgList.isEmpty()) {
            return new DynamicObject[0];
        } else {
            DynamicObject[] projects = ProjectPermissionHelper.getPermProjectByStatus(orgList, true,
                    this.getView().getEntityId(), "view", null);
            List<Object> projectPks = Arrays.asList(projects).stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            // Permitted projects are reloaded with their creating org and department so the
            // callers can group them by creating org.
            projects = BusinessDataServiceHelper.load("bd_project", "pmascreateorg, department",
                    new QFilter[] {new QFilter("id", "in", projectPks)});
            return projects;
        }
    }

    /**
     * Climbs parent ids through treeNodeMap, expanding each ancestor, and stops at the first
     * parent id that has no recorded node.
     */
    protected void expandParentNode(TreeNode node, TreeView treeView) {
        TreeNode parentNode = treeNodeMap.get(node.getParentid());
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            this.expandParentNode(parentNode, treeView);
        }
    }
    /**
     * 查询工作日历
     */
    public static DynamicObject queryCalendar(String orgId) {
        // Looks up the shared calendar (isindividuation "0") for a project id such as "5001proj",
        // filtered by project 5001, or for a plain org id; the result is null when none exists.
        QFilter[] qf = new QFilter[2];
        if (orgId.contains("proj")) {
            if (StringUtils.isNotBlank(orgId.split("proj")[0])) {
                qf[0] = new QFilter("project", "=", Long.valueOf(orgId.split("proj")[0]));
            }
        } else {
            if (StringUtils.isNotBlank(orgId)) {
                qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
            }
        }
        qf[1] = new QFilter("isindividuation", "=", "0");
        return BusinessDataServiceHelper.loadSingle("pmpt_projworkcalendarset", "id", qf);
    }

    /**
     * With an org or project id, an existing calendar opens in edit mode on its own pk, and the
     * close callback is attached; with an empty id, only the custom parameters are passed and no
     * callback is set.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        String orgId = params.get("orgId").toString();
        if(StringUtils.isNotEmpty(orgId)) {
            DynamicObject calendar = queryCalendar(orgId);
            if(calendar != null) { //修改数据
                param.setBillStatus(BillOperationStatus.EDIT);
                param.setPkId(calendar.getString("id"));
            }
            param.setCustomParams(params);
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            this.getView().showForm(param);
        }else {
            param.setCustomParams(params);
            this.getView().showForm(param);
        }
        
    }
}
