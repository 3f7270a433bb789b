package kd.pccs.placs.business.model;

/** Stand-in for the other application's progress report constants: the report's stored fields. */
public class ProgressReportConstant {

    public static final String AllProperty = "id,billno,billstatus,task,percent,completetime,iscomplete,huibaoperson,reportdesc,"
            + "persontype,latest,autocomplete,creator,modifier,modifytime,auditor,auditdate";
}
