// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLPushEvent: a received push message.
package de.infonline.lib;

public class IOLPushEvent extends IOLEvent {
    public enum IOLPushEventType {
        Received
    }

    public IOLPushEvent(IOLPushEventType type) {
        super("push " + type);
    }
}
