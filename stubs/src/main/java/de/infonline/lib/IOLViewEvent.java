// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLViewEvent: a view that appeared, with its
// category and an optional comment.
package de.infonline.lib;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType {
        Appeared
    }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        super("view " + type + " " + category + (comment != null ? " " + comment : ""));
    }
}
