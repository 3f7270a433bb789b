package kd.pccs.placs.business.utils.task;

/** Stand-in for the other application's import/export utility of a plan template's tasks (entry {@code taskentry}). */
public class PlanTemplateImpAndExpUtil extends DeptPlanTaskImpAndExpUtil {
}
