package kd.bos.form.events;

/** Stand-in for the platform's hyperlink listener. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
