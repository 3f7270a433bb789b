/*
 * Copies every attachment that bos_attachment records for one bill and panel into another bill and
 * panel. Each file's content is streamed from the attachment file service and uploaded again under
 * the target bill's path. A new bos_attachment row pointing at the uploaded file is then saved.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件工具
 */
public class FileAttachmentHelper {

    /** Copies the files of one bill's attachment panel into another bill's panel. */
    public static void copyFileFromAToB(String sourceFormId, Object sourceBillId, String sourcePanel, String targetFormId,
            Object targetBillId, String targetPanel) {
        // The bill id is stored as text, so it is matched through String.valueOf. The form id and
        // panel narrow the rows to one panel of that bill.
        QFilter filter = new QFilter("finterid", "=", String.valueOf(sourceBillId));
        filter.and(new QFilter("fbilltype", "=", sourceFormId));
        filter.and(new QFilter("fattachmentpanel", "=", sourcePanel));
        FileService service = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject attachment : BusinessDataServiceHelper.load("bos_attachment", "ffileid,fattachmentname", new QFilter[] {filter})) {
            String name = attachment.getString("fattachmentname");
            // The path is /targetFormId/targetBillId/name, so two source files with the same name
            // get the same path.
            FileItem item = new FileItem(name, "/" + targetFormId + "/" + targetBillId + "/" + name,
                    service.getInputStream(attachment.getString("ffileid")));
            item.setCreateNewFileWhenExists(true);
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            copy.set("fnumber", UUID.randomUUID().toString());
            copy.set("fbilltype", targetFormId);
            copy.set("fattachmentpanel", targetPanel);
            copy.set("finterid", String.valueOf(targetBillId));
            copy.set("fattachmentname", name);
            copy.set("faliasfilename", name);
            copy.set("fcreatetime", new Date());
            copy.set("fmodifytime", new Date());
            // Stores the file id returned by this upload, not the source's, so the copy points at
            // the new upload.
            copy.set("ffileid", service.upload(item));
            // Rows are saved one at a time, so an error partway leaves the earlier copies saved.
            SaveServiceHelper.save(new DynamicObject[] {copy});
        }
    }
}
