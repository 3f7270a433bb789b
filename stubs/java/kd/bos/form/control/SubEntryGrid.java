package kd.bos.form.control;

/** Stand-in for the platform's sub-entry grid: the rows under the focused row of its parent entry. */
public class SubEntryGrid extends EntryGrid {
}
