package kd.bos.workflow.api;

/** Stand-in for the platform's workflow status of a bill. */
public class BizProcessStatus {
}
