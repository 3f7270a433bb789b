package kd.bos.form.control;

/** Stand-in for the platform's tree entry grid: an entry grid whose rows form a tree by pid. */
public class TreeEntryGrid extends EntryGrid {
}
