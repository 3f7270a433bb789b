package kd.bos.list.events;

/** Stand-in for the platform's listener told when a user clicks a list row. */
public interface ListRowClickListener {

    void listRowClick(ListRowClickEvent evt);
}
