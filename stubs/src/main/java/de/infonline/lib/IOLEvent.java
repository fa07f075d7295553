// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLEvent: the base of the events an IOLSession
// logs. It holds the event's name for the log.
package de.infonline.lib;

public abstract class IOLEvent {
    private final String description;

    IOLEvent(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
