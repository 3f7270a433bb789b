package kd.pccs.placs.business.utils.task;

/**
 * Stand-in for the other application's attachment utility: the same copy of a bill's attachment
 * panel files as this product's own {@code FileAttachmentHelper}.
 */
public class FileAttachmentHelper extends kd.pmgt.pmbs.business.helper.FileAttachmentHelper {
}
