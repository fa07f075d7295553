// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLLoginEvent: a login result with a category
// and an optional comment.
package de.infonline.lib;

public class IOLLoginEvent extends IOLEvent {
    public enum IOLLoginEventType {
        Succeeded, Failed, Logout
    }

    public IOLLoginEvent(IOLLoginEventType type, String category, String comment) {
        super("login " + type + " " + category + (comment != null ? " " + comment : ""));
    }
}
