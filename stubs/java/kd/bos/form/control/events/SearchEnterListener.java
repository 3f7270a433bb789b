package kd.bos.form.control.events;

/** Stand-in for the platform's listener told when a user enters a search text. */
public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
