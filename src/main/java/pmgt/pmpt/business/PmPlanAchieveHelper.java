/*
 * Works on an achievement document entry. setTemplateFile fills a row's template file name, and a
 * blank name, from the row's attachment type. downLoadTemplateFile sends the template of the
 * current row's type to the browser.
 */
package pmgt.pmpt.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * 成果文档帮助类：成果文档行的模板文件跟随其附件类型
 */
public class PmPlanAchieveHelper {

    /**
     * 按附件类型设置成果文档行的模板文件；成果名称为空时取附件类型名称
     */
    public static void setTemplateFile(IFormView view, int rowIndex, String templateField, DynamicObject attachType, String nameField, String entryKey) {
        IDataModel model = view.getModel();
        // A row index outside the entry changes nothing.
        if (model.getEntryRowEntity(entryKey, rowIndex) == null) {
            return;
        }
        // Clearing the type clears the template but leaves the name as it was.
        if (attachType == null) {
            model.setValue(templateField, null, rowIndex);
            return;
        }
        // The type is reloaded from the entity named by the object's own type, so the template and
        // name fields are read from the stored row.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(attachType.getPkValue(), attachType.getDataEntityType().getName());
        model.setValue(templateField, type.getString("templatefilename"), rowIndex);
        // A name the user has already typed is kept.
        if (StringUtils.isBlank(model.getValue(nameField, rowIndex))) {
            model.setValue(nameField, type.getString("name"), rowIndex);
        }
    }

    /**
     * 下载当前成果文档行附件类型的模板文件
     */
    public static void downLoadTemplateFile(IFormView view, String entryKey, String attachTypeField) {
        IDataModel model = view.getModel();
        DynamicObject attachType = (DynamicObject) model.getValue(attachTypeField, model.getEntryCurrentRowIndex(entryKey));
        DynamicObject type = attachType == null ? null : BusinessDataServiceHelper.loadSingle(attachType.getPkValue(), attachType.getDataEntityType().getName());
        // No type, or a type with a blank template url, ends in a tip and no download.
        if (type == null || StringUtils.isBlank(type.get("templatefileurl"))) {
            view.showTipNotification(ResManager.loadKDString("该附件类型没有模板文件。", "PmPlanAchieveHelper_0", "pmgt-pmpt-formplugin"));
            return;
        }
        view.download(UrlService.getAttachmentFullUrl(type.getString("templatefileurl")));
    }
}
