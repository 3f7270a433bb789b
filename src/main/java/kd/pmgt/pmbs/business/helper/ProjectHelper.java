/*
 * Builds a show parameter for the project approval form keyed by the given id; the caller does the
 * showing.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class ProjectHelper {

    /**
     * 项目立项详情：以查看状态在新页签打开立项单
     */
    public static FormShowParameter getProjectDetailShowParameter(Object approvalId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmas_pro_approval");
        // The id becomes the bill's primary key, and nothing here checks that such a bill exists.
        parameter.setPkId(approvalId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
